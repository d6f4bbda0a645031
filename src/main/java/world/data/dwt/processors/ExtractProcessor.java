/*
 * Pulls dataset and project metadata from the API into an RDF template model and downloads their
 * files into an output folder. Each entry point fetches the main JSON record through the shared
 * RequestProcessor. Inside the response callback it adds owner and subject triples, then calls
 * helpers for description, tags, files and saved queries, some of which send further requests. A
 * project's linked datasets recurse into extractDatasetTemplate as reference datasets, which get
 * only type, owner, identifier and visibility. Node IRIs join the model's default namespace, a
 * kind and the ids, so the same ids give the same node.
 */
package world.data.dwt.processors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;
import world.data.dwt.cli.ExtractCommand;

public class ExtractProcessor {

    /**
     * One client shared by all instances; each request blocks until its response callback returns.
     */
    private static final RequestProcessor requestProcessor = new RequestProcessor(new OkHttpClient.Builder().build());

    HttpUrl.Builder tempCreateApiUrl() {
        // newBuilder gives a fresh builder on each call, so path segments added for one request
        // never leak into another.
        return DwtUtils.createApiUrl().newBuilder();
    }

    public void extractDatasetTemplate(final Model templateModel, final File outdir, final String ownerId, final String datasetId, final boolean isReferenceDataset) {
        // IRIs are minted under the default (empty) prefix: owner o1 and dataset d1 give local +
        // dataset-o1_d1.
        final String local = templateModel.getNsPrefixURI("");
        final Resource owner = ResourceFactory.createResource(local + "agent-" + ownerId);
        final Resource dataset = ResourceFactory.createResource(local + "dataset-" + ownerId + "_" + datasetId);

        // An rdf:type on the dataset means an earlier call, often for another project linking it,
        // already extracted it, so no request is sent; the type is written only after a successful
        // fetch.
        if (templateModel.contains(dataset, RDF.type)) {
            System.out.println(String.format("already extracted %s/%s, nothing to do", ownerId, datasetId));
            return;
        }


        requestProcessor.processRequest(RequestProcessor.request()
                .url(tempCreateApiUrl()
                        .addPathSegment("datasets")
                        .addPathSegment(ownerId)
                        .addPathSegment(datasetId)
                        .build())
                .build(), response -> {
            // Any non-2xx status aborts with the response summary; 429 replies never reach this
            // point because RequestProcessor retries them.
            if (!response.isSuccessful()) {
                throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
            } else {
                final String rawResponse = Objects.requireNonNull(response.body()).string();

                System.out.println("rawResponse = " + rawResponse);

                final JSONObject body = new JSONObject(rawResponse);

                // Add triples to graph
                templateModel.add(owner, RDF.type, DWT.Agent);
                templateModel.add(owner, DCTerms.identifier, ResourceFactory.createStringLiteral(ownerId));

                templateModel.add(dataset, RDF.type, isReferenceDataset ? DWT.ReferenceDataset : DWT.Dataset);
                templateModel.add(dataset, DWT.owner, owner);
                templateModel.add(dataset, DCTerms.identifier, ResourceFactory.createStringLiteral(datasetId));
                // visibility is required: getString throws a JSONException when the key is
                // missing.
                templateModel.add(dataset, DWT.visibility, ResourceFactory.createStringLiteral(body.getString("visibility")));


                // Reference datasets stop here; full datasets also get title, description, tags,
                // files and queries.
                if (!isReferenceDataset) {
                    templateModel.add(dataset, DCTerms.title, ResourceFactory.createStringLiteral(body.getString("title")));

                    extractDescription(templateModel, dataset, body);
                    extractTags(templateModel, dataset, body);
                    extractFiles(templateModel, outdir, ownerId, datasetId, local, dataset, body);
                    extractDatasetQueries(templateModel, ownerId, datasetId, local, dataset);
                }
            }
        });
    }

    private void extractDescription(Model templateModel, Resource dataset, JSONObject body) {
        // Optional: with no description key, no triple is added.
        if (body.has("description")) {
            final String description = body.getString("description");
            templateModel.add(dataset, DCTerms.description, ResourceFactory.createStringLiteral(description));
        }
    }

    private void extractTags(Model templateModel, Resource dataset, JSONObject body) {
        if (body.has("tags")) {
            final JSONArray tags = body.getJSONArray("tags");
            tags.forEach(tag -> {
                // Each tag must be a JSON string; the cast fails on any other element type.
                templateModel.add(dataset, DWT.tag, ResourceFactory.createStringLiteral((String) tag));
            });
        }
    }

    /**
     * Unlike the dataset path, nothing is skipped when the project is already in the model.
     */
    public void extractProjectTemplate(final Model templateModel, final File outdir,
                                       final String ownerId, final String projectId,
                                       final List<ExtractCommand.Filter> filters) {

        final String local = templateModel.getNsPrefixURI("");
        final Resource owner = ResourceFactory.createResource(local + "agent-" + ownerId);
        final Resource project = ResourceFactory.createResource(local + "project-" + ownerId + "_" + projectId);

        requestProcessor.processRequest(RequestProcessor.request()
                .url(tempCreateApiUrl()
                        .addPathSegment("projects")
                        .addPathSegment(ownerId)
                        .addPathSegment(projectId)
                        .build())
                .build(), response -> {
            if (!response.isSuccessful()) {
                throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
            } else {
                final String rawResponse = Objects.requireNonNull(response.body()).string();

                System.out.println("rawResponse = " + rawResponse);

                final JSONObject body = new JSONObject(rawResponse);

                // Add triples to graph
                templateModel.add(owner, RDF.type, DWT.Agent);
                templateModel.add(owner, DCTerms.identifier, ResourceFactory.createStringLiteral(ownerId));

                templateModel.add(project, RDF.type, DWT.Project);
                templateModel.add(project, DWT.owner, owner);
                templateModel.add(project, DCTerms.identifier, ResourceFactory.createStringLiteral(projectId));
                // title and visibility are both required here, unlike the optional objective, tags
                // and files.
                templateModel.add(project, DCTerms.title, ResourceFactory.createStringLiteral(body.getString("title")));
                templateModel.add(project, DWT.visibility, ResourceFactory.createStringLiteral(body.getString("visibility")));

                extractObjective(templateModel, project, body);
                extractTags(templateModel, project, body);
                extractFiles(templateModel, outdir, ownerId, projectId, local, project, body);
                // Runs inside this response's callback, so the linked-dataset requests are nested
                // while the project response is still open, and they finish before the project
                // queries are fetched.
                extractLinkedDatasets(templateModel, outdir, local, project, body);
                extractProjectQueries(templateModel, ownerId, projectId, local, project);
            }
        });
    }

    /**
     * datasetId carries the project id when called for a project, so the download path uses that
     * id.
     */
    private void extractFiles(Model templateModel, File outdir, String ownerId, String datasetId, String local, Resource dataset, JSONObject body) {
        if (body.has("files")) {
            JSONArray files = body.getJSONArray("files");
            files.forEach(rawFile -> {
                final JSONObject file = (JSONObject) rawFile;
                final String name = file.getString("name");
                // Files with a source url are handed to SourceFileUrlType, files with a source but
                // no url are only reported, and only files without a source are downloaded here.
                if (file.has("source")) {
                    final JSONObject source = file.getJSONObject("source");
                    if (source.has("url")) {
                        final String url = source.getString("url");
                        SourceFileUrlType.extractSourceFileAndUpdateTemplateModel(templateModel, ownerId, datasetId, local, url, name, dataset);
                    } else {
                        System.out.println("File synced from non data.world source, not implemented...");
                    }
                } else {
                    // Checked before any triple is added, so a name that escapes outdir throws
                    // without adding this file; files earlier in the array keep their triples and
                    // downloads.
                    final File outputFile = resolveInOutdir(outdir, name);
                    // Each downloaded file gets a new blank node, linked from the dataset or
                    // project and carrying its name and path.
                    final Resource fileNode = ResourceFactory.createResource();
                    // The path text is outdir's path joined with a slash: outdir out and name
                    // a.csv give out/a.csv.
                    final String filePath = String.join("/", outdir.getPath(), name);
                    templateModel.add(dataset, DWT.file, fileNode);
                    templateModel.add(fileNode, DWT.filename, ResourceFactory.createStringLiteral(name));
                    templateModel.add(fileNode, DWT.path, ResourceFactory.createStringLiteral(filePath));

                    // addPathSegment percent-encodes the name, so a name containing a slash stays
                    // one segment.
                    requestProcessor.processRequest(RequestProcessor.request()
                            .url(tempCreateApiUrl()
                                    .addPathSegment("file_download")
                                    .addPathSegment(ownerId)
                                    .addPathSegment(datasetId)
                                    .addPathSegment(name)
                                    .build())
                            .build(), downloadResponse -> {
                        if (!downloadResponse.isSuccessful()) {
                            throw new RuntimeException("Unexpected code " + downloadResponse);
                        } else {
                            // Reads the whole body into memory and overwrites any existing file of
                            // that name; the triples above are already in the model if this step
                            // throws.
                            try (final FileOutputStream stream = new FileOutputStream(outputFile)) {
                                stream.write(downloadResponse.body().bytes());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns outdir/name only if its canonical path lies strictly inside outdir: name ../x
     * resolves above outdir and name . resolves to outdir itself, and both throw. Path.startsWith
     * compares whole components, so a sibling folder out2 does not pass as inside out.
     */
    private static File resolveInOutdir(File outdir, String name) {
        final File outputFile = new File(outdir, name);
        try {
            final File base = outdir.getCanonicalFile();
            final File target = outputFile.getCanonicalFile();
            if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
                throw new RuntimeException(String.format("File name [%s] resolves outside of %s", name, outdir.getPath()));
            }
        } catch (IOException e) {
            // Canonicalization touches the file system, so its IOException is rethrown unchecked
            // for the lambda callers.
            throw new UncheckedIOException(e);
        }
        return outputFile;
    }

    private void extractObjective(Model templateModel, Resource project, JSONObject body) {
        if (body.has("objective")) {
            // A project's objective is stored as its dct:description.
            templateModel.add(project, DCTerms.description, ResourceFactory.createStringLiteral(body.getString("objective")));
        }
    }

    private void extractLinkedDatasets(Model templateModel, File outdir, String local, Resource project, JSONObject body) {
        if (body.has("linkedDatasets")) {
            final JSONArray linkedDatasets = body.getJSONArray("linkedDatasets");

            linkedDatasets.forEach(rawLinkedDataset -> {
                final JSONObject linkedDataset = (JSONObject) rawLinkedDataset;

                final String ldOwner = linkedDataset.getString("owner");
                final String ldId = linkedDataset.getString("id");
                // Same IRI pattern as extractDatasetTemplate, so the link points at the node that
                // call creates or already created.
                final Resource dataset = ResourceFactory.createResource(local + "dataset-" + ldOwner + "_" + ldId);
                templateModel.add(project, DWT.linkedDataset, dataset);

                // Always extracted as a reference dataset; if the node already has a type, the
                // call only prints a notice.
                extractDatasetTemplate(templateModel, outdir, ldOwner, ldId, true);
            });
        }
    }

    private void extractQueries(Request request, Model templateModel, String ownerId, String datasetOrProjectId, String local, Resource datasetOrProject) {
        requestProcessor.processRequest(request, queryResponse -> {
            if (!queryResponse.isSuccessful()) {
                throw new RuntimeException("Unexpected code " + queryResponse);
            } else {
                final String rawQueryResponse = Objects.requireNonNull(queryResponse.body()).string();
                System.out.println("rawQueryResponse = " + rawQueryResponse);

                final JSONObject queryResponseBody = new JSONObject(rawQueryResponse);
                // A reply without records adds nothing.
                if (queryResponseBody.has("records")) {
                    final JSONArray queries = queryResponseBody.getJSONArray("records");

                    queries.forEach(queryRaw -> {
                        final JSONObject query = (JSONObject) queryRaw;
                        final String id = query.getString("id");
                        final String content = query.getString("body");
                        final String name = query.getString("name");
                        final String language = query.getString("language");
                        // The language is matched case-insensitively; anything other than SPARQL
                        // or SQL throws a NullPointerException naming the language.
                        final Resource type = Objects.requireNonNull(
                                "SPARQL".equalsIgnoreCase(language) ? DWT.SparqlQuery :
                                        "SQL".equalsIgnoreCase(language) ? DWT.SqlQuery : null,
                                () -> String.format("Query language [%s] is of unknown type", language));

                        // Query IRIs use only the query id, so the same id seen from a dataset and
                        // a project maps to one node.
                        final Resource queryResource = ResourceFactory.createResource(local + "query-" + id);
                        templateModel.add(queryResource, RDF.type, type);
                        templateModel.add(queryResource, DWT.owner, datasetOrProject);
                        // These String overloads of add store plain literals.
                        templateModel.add(queryResource, DCTerms.title, name);
                        templateModel.add(queryResource, DWT.content, content);
                    });
                }
            }
        });
    }

    private void extractProjectQueries(Model templateModel, String ownerId, String projectId, String local, Resource project) {
        // Asks for up to 100 queries in one request; no further page is fetched.
        Request request = RequestProcessor.request()
                .url(
                        tempCreateApiUrl()
                                .addPathSegment("projects")
                                .addPathSegment(ownerId)
                                .addPathSegment(projectId)
                                .addPathSegment("queries")
                                .addQueryParameter("limit", "100")
                                .build()
                )
                .build();

        extractQueries(request, templateModel, ownerId, projectId, local, project);
    }

    private void extractDatasetQueries(Model templateModel, String ownerId, String datasetId, String local, Resource dataset) {
        Request request = RequestProcessor.request()
                .url(
                        tempCreateApiUrl()
                                .addPathSegment("datasets")
                                .addPathSegment(ownerId)
                                .addPathSegment(datasetId)
                                .addPathSegment("queries")
                                .addQueryParameter("limit", "100")
                                .build()
                )
                .build();

        extractQueries(request, templateModel, ownerId, datasetId, local, dataset);
    }
}
