/*
 * Reconciles a resource's files and saved queries with the template graph, for appliers whose
 * platform resources hold both. Subclasses fetch the remote file list, feed each entry to
 * processRawFile, then call applyFiles and applyQueries. Those methods match remote items to
 * template resources by file name or query title, update or re-upload matches, delete remote items
 * absent from the template, and upload anonymous template files missing remotely. Matched template
 * queries, and template result files matched to remote result files, get the remote query id added
 * as a dcterms identifier in the template graph. The actual delete requests are left to each
 * subclass's deleteFile and deleteQueries.
 */
package world.data.dwt.appliers;

import com.github.piotrkot.mustache.Mustache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.api.DdwQueriesApi;
import world.data.dwt.dto.ResourceDataFileDto;
import world.data.dwt.dto.ResourceDto;
import world.data.dwt.dto.ResourceFileDto;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;
import world.data.dwt.processors.SourceFileUrlType;

public abstract class ResourceFileAndQueryApplier<T extends ResourceDto> extends BaseApplier<T> {
  /**
   * When set, local files are rendered as Mustache templates with the context before upload.
   */
  protected final boolean preprocess;

  private final DdwFileUploadApi fileUploadApi;
  private final DdwQueriesApi queriesApi;
  /**
   * Base directory against which template file paths are resolved.
   */
  protected final File dir;

  /**
   * Package-private, so only appliers in this package can extend the class through this
   * constructor.
   */
  ResourceFileAndQueryApplier(T resourceDto,
                              Resource resource,
                              Map<CharSequence, Object> context,
                              RequestProcessor requestProcessor,
                              File dir,
                              boolean preprocess,
                              DdwFileUploadApi fileUploadApi,
                              DdwQueriesApi queriesApi,
                              Model templateGraph,
                              boolean allowCleanup) {
    super(resourceDto, resource, context, requestProcessor, templateGraph, allowCleanup);
    this.dir = dir;
    this.preprocess = preprocess;
    this.fileUploadApi = fileUploadApi;
    this.queriesApi = queriesApi;
  }

  abstract void deleteFile(ResourceFileDto fileDto);

  abstract void deleteQueries(List<ResourceQueryDto> queryDtosToDelete);

  void applyFiles(List<ResourceFileDto> apiDatasetFiles) {
    // Template files come from two places: resources that name this one as their owner and are
    // typed as files, and anonymous nodes attached to this resource by the file property.
    List<Resource> datasetOwnedResourcesInTemplate = templateGraph.listStatements(null, DWT.owner, resource).toList().stream().map(Statement::getSubject).collect(Collectors.toList());
    List<Resource> definedResourceFilesOnDataset = datasetOwnedResourcesInTemplate.stream().filter(resource -> resource.hasProperty(RDF.type, DWT.File)).collect(Collectors.toList());
    List<Resource> anonymousResourceFilesOnDataset = resource.listProperties(DWT.file).toList().stream().map(Statement::getObject).map(RDFNode::asResource).collect(Collectors.toList());
    List<Resource> datasetOwnedTemplateFiles = Stream.concat(anonymousResourceFilesOnDataset.stream(), definedResourceFilesOnDataset.stream()).collect(Collectors.toList());

    // Example: remote Data.csv and old.csv, anonymous template files data.csv and new.csv.
    // Data.csv matches data.csv case-insensitively and is updated, old.csv has no match and is
    // deleted, and new.csv, absent from the lower-cased names, is uploaded.
    if (!apiDatasetFiles.isEmpty()) {
      List<String> apiDatasetFileNames = Lists.newArrayList();
      apiDatasetFiles.forEach(fileDto -> {
        matchFileToTemplateAndUpdate(fileDto, datasetOwnedTemplateFiles);
        apiDatasetFileNames.add(fileDto.getFileName().toLowerCase()); // file names are compared in lower case
      });

      // All the anonymous tags that failed to match represent new files that need to be added to the dataset
      anonymousResourceFilesOnDataset.stream()
        .filter(resource -> !apiDatasetFileNames.contains(DwtUtils.stringValue(resource, DWT.filename, context).toLowerCase()))
        .forEach(this::uploadDataFileFromTemplate);
    } else if (!datasetOwnedTemplateFiles.isEmpty()) {
      // With no remote files every anonymous template file is uploaded; owned file resources are
      // never uploaded from this method, only through a match.
      anonymousResourceFilesOnDataset.forEach(this::uploadDataFileFromTemplate);
    }
  }

  void processRawFile(List<ResourceFileDto> apiDatasetFiles, JSONObject file, String owner, String id) {
    // Three cases: no source gives a plain file; a source URL matching this resource's pattern
    // gives a result file that keeps capture group 1; any other URL deletes the file at once. A
    // source without a url is neither kept nor deleted, so it takes no further part.
    if (file.has("source")) {
      JSONObject source = (JSONObject) file.get("source");
      if (source.has("url")) {
        String url = source.getString("url");
        Matcher matcher = SourceFileUrlType.getMatcher(owner, id, url);
        if (matcher != null && matcher.matches()) {
          apiDatasetFiles.add(new ResourceQueryResultFileDto(file.getString("name"), matcher.group(1), file.getString("name"), dto.toResourceIdentifier()));
        } else {
          // Because a deleted file is left out of the list, applyFiles treats its name as absent
          // and uploads a same-named anonymous template file.
          deleteFile(new ResourceFileDto(file.getString("name"), dto.toResourceIdentifier()));
        }
      }
    } else {
      apiDatasetFiles.add(new ResourceFileDto(file.getString("name"), dto.toResourceIdentifier()));
    }
  }

  void applyQueries() {
    // Remote queries are read from the records array of the response; each record must carry id,
    // name, language and body, or getString throws.
    List<ResourceQueryDto> apiProjectQueries = new ArrayList<>();

    // Any non-2xx response aborts query reconciliation with a RuntimeException.
    requestProcessor.processRequest(queriesApi.buildGetQueriesRequest(dto.toResourceIdentifier()),  response -> {
      if (!response.isSuccessful()) {
        throw new RuntimeException("Unexpected code " + response);
      }
      JSONObject queryResponseBody = new JSONObject(Objects.requireNonNull(response.body(), "response body cannot be empty").string());
      if (queryResponseBody.has("records")) {
        JSONArray items = queryResponseBody.getJSONArray("records");
        items.forEach(item -> {
          JSONObject query = (JSONObject) item;
          apiProjectQueries.add(new ResourceQueryDto(query.getString("id"), query.getString("name"), query.getString("language"), query.getString("body"), dto.toResourceIdentifier()));
        });
      }
    });

    // Language matching is exact and case-sensitive; queries in any other language are ignored.
    List<ResourceQueryDto> apiProjectSqlQueries = apiProjectQueries.stream().filter(query -> query.getLanguage().equals("SQL")).collect(Collectors.toList());
    List<ResourceQueryDto> apiProjectSparqlQueries = apiProjectQueries.stream().filter(query -> query.getLanguage().equals("SPARQL")).collect(Collectors.toList());

    List<Resource> projectOwnedResourcesInTemplate = templateGraph.listStatements(null, DWT.owner, resource).toList().stream().map(Statement::getSubject).collect(Collectors.toList());
    List<Resource> templateProjectOwnedSqlQueries = projectOwnedResourcesInTemplate.stream().filter(resource -> resource.hasProperty(RDF.type, DWT.SqlQuery)).collect(Collectors.toList());
    List<Resource> templateProjectOwnedSparqlQueries = projectOwnedResourcesInTemplate.stream().filter(resource -> resource.hasProperty(RDF.type, DWT.SparqlQuery)).collect(Collectors.toList());

    // Matching runs only from the remote side: a language with no remote queries is skipped, and
    // template queries with no remote counterpart are never created here.
    if (!apiProjectSqlQueries.isEmpty()) {
      matchQueriesToTemplate(apiProjectSqlQueries, templateProjectOwnedSqlQueries);
    }
    if (!apiProjectSparqlQueries.isEmpty()) {
      matchQueriesToTemplate(apiProjectSparqlQueries, templateProjectOwnedSparqlQueries);
    }
  }

  @VisibleForTesting
  public void matchFileToTemplateAndUpdate(ResourceFileDto fileDto, List<Resource> datasetOwnedTemplateFiles) {
    // Names compare case-insensitively. No match deletes the remote file, one match updates it,
    // and several matches leave it untouched apart from a printed warning.
    List<Resource> matchingDatasetOwnedTemplateFiles = datasetOwnedTemplateFiles.stream().filter(resource -> DwtUtils.stringValue(resource, DWT.filename, context).equalsIgnoreCase(fileDto.getFileName())).collect(Collectors.toList());

    if (!matchingDatasetOwnedTemplateFiles.isEmpty()) {
      if (matchingDatasetOwnedTemplateFiles.size() == 1) {
        updateDatasetFileFromTemplate(fileDto, matchingDatasetOwnedTemplateFiles.get(0));
      } else {
        // This is an error state because multiple files won't be identifable from the platform side
        System.out.println(String.format("Skipping update of file \"%s\": found multiple files with this name on dataset %s in the template." +
          " File names must be unique within datasets and projects.", fileDto.getFileName(), dto.getFormattedIdentifier()));
      }
    } else {
      // execute delete
      deleteFile(fileDto);
    }
  }

  private void updateDatasetFileFromTemplate(ResourceFileDto fileDto, Resource templateFile) {
    // A template file with a query is a result file: a remote result file only has its query id
    // recorded in the graph, a remote plain file is deleted, and no upload takes place.
    if (templateFile.hasProperty(DWT.query)) {
      // the template file is a query result file
      if (fileDto instanceof ResourceQueryResultFileDto) {
        // The query id from the remote result file is written onto the template file in the graph,
        // not sent to the platform.
        ResourceQueryResultFileDto queryResultFileDto = (ResourceQueryResultFileDto) fileDto;
        // update the query id on the result file
        templateFile.addProperty(DCTerms.identifier, queryResultFileDto.getQueryId());
      } else {
        deleteFile(fileDto);
      }
    } else {
      // delete and re-upload file
      deleteFile(fileDto);
      // Without allowCleanup the delete above is skipped, but the upload still goes out.
      uploadDataFileFromTemplate(templateFile);
    }
  }

  private void uploadDataFileFromTemplate(Resource dataFile) {
    ResourceDataFileDto fileDto = ResourceDataFileDto.from(dataFile, context, dto.toResourceIdentifier());
    String path = fileDto.getPath();
    String content = fileDto.getContent();
    // A path takes precedence over inline content; with neither, nothing is uploaded.
    if (path != null) { // local path
      File localFile = new File(dir, path);
      File processedFile = null;
      if (preprocess) {
        try {
          // The rendered copy goes to a temp file removed at JVM exit, leaving the source file
          // unchanged.
          processedFile = File.createTempFile("dwt", ".tmp");
          processedFile.deleteOnExit();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        try(
          BufferedReader reader = new BufferedReader(new FileReader(localFile));
          FileWriter fileWriter = new FileWriter(processedFile)
        ) {
          // Lines are rejoined with \n, so CRLF endings become LF and a trailing newline is
          // dropped: "a\r\nb\n" is rendered from "a\nb".
          fileWriter.append(new Mustache(reader.lines().collect(Collectors.joining("\n"))).supply(context));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      } else {
        processedFile = localFile;
      }
      // processedFile is the rendered temp copy when preprocessing, otherwise the original local
      // file.
      requestProcessor.processRequest(fileUploadApi.buildUploadDatasetLocalFileRequest(fileDto, processedFile), DefaultResponseProcessor.INSTANCE);
    } else if (content != null) {
      requestProcessor.processRequest(fileUploadApi.buildUploadDatasetFileContentRequest(fileDto), DefaultResponseProcessor.INSTANCE);
    }
  }

  private void matchQueriesToTemplate(List<ResourceQueryDto> apiQueryDtos, List<Resource> templateQueries) throws IllegalArgumentException {
    // Queries are grouped by title, so each distinct remote title is handled once, together with
    // all its remote and template namesakes.
    Set<String> uniqueApiQueryTitles = apiQueryDtos.stream().map(dto -> dto.getTitle()).collect(Collectors.toSet());
    uniqueApiQueryTitles.stream().forEach(queryTitle -> {
      List<ResourceQueryDto> matchingApiQueryDtos = apiQueryDtos.stream().filter(dto -> dto.getTitle().equals(queryTitle)).collect(Collectors.toList());
      List<Resource> matchingTemplateQueries = templateQueries.stream().filter(templateQuery -> queryTitle.equals(DwtUtils.stringValue(templateQuery, DCTerms.title, context))).collect(Collectors.toList());
      // With no template query of this title, every remote query of that title is handed to
      // deleteQueries.
      if (!matchingTemplateQueries.isEmpty()) {
        // An update needs exactly one query on each side; otherwise the title is reported as
        // ambiguous and left alone.
        if (matchingApiQueryDtos.size() == 1 && matchingTemplateQueries.size() == 1) {
          ResourceQueryDto apiQueryDto = matchingApiQueryDtos.get(0);
          Resource templateQuery = matchingTemplateQueries.get(0);
          // Update queries when there's a single query on both sides with a matching title:
          // before updating - verify the existing query needs an update by checking if it deviates from the template query content in their queries
          String existingQueryContent = apiQueryDto.getContent();
          String templateQueryContent = DwtUtils.stringValue(templateQuery, DWT.content, context);
          // Content is compared exactly; only a differing body causes an update request.
          if (!existingQueryContent.equals(templateQueryContent)) {
            updateQueryContentFromTemplate(apiQueryDto, templateQuery);
          } else {
            // skip updating query because content is the same
            System.out.println(String.format("Skipping updating query \"%s\" because no change in content is present.", apiQueryDto.getTitle()));
          }
        } else {
          logSkippingDuplicateQuery(queryTitle, matchingApiQueryDtos, matchingTemplateQueries);
        }
        // Runs for unique and duplicate matches alike; with duplicates only the first remote
        // query's id, in response order, is recorded on every matching template query.
        String queryId = matchingApiQueryDtos.get(0).getQueryId();
        markQueriesAsExisting(matchingTemplateQueries, queryId);
      } else {
        deleteQueries(matchingApiQueryDtos);
      }
    });
  }

  private void updateQueryContentFromTemplate(ResourceQueryDto queryDtoToUpdate, Resource templateQuery) {
    String templateQueryContent = DwtUtils.stringValue(templateQuery, DWT.content, context);
    String templateQueryTitle = DwtUtils.stringValue(templateQuery, DCTerms.title, context);
    // The request carries the template's title and content.
    JSONObject updatedQueryInfo = new JSONObject()
      .put("name", templateQueryTitle)
      .put("content", templateQueryContent)
      // set all queries that exist in the template to published for their parent resource
      .put("published", true);
    requestProcessor.processRequest(queriesApi.buildUpdateQueryRequest(queryDtoToUpdate, updatedQueryInfo), DefaultResponseProcessor.INSTANCE);
  }

  private void logSkippingDuplicateQuery(String queryTitle, List<ResourceQueryDto> matchingApiQueryDtos, List<Resource> matchingTemplateQueries) {
    boolean apiQueryIsUnique = matchingApiQueryDtos.size() == 1;
    boolean matchingTemplateQueryIsUnique = matchingTemplateQueries.size() == 1;
    // Returns without logging when both sides are unique, since nothing is ambiguous then.
    if (apiQueryIsUnique && matchingTemplateQueryIsUnique) return;
    String message;
    // This is an error state because queries are mapped by name so having multiple queries with same title is ambiguous
    if (!apiQueryIsUnique && !matchingTemplateQueryIsUnique) {
      message = "both the project and the template";
    } else if (!apiQueryIsUnique) {
      // Example: two remote queries and one template query with the same title select this
      // wording.
      message = "the project";
    } else {
      message = "the template";
    }
    System.out.println(String.format("Skipping updating query \"%s\": found multiple queries with this title on %s. Project and template queries must both be unique by title to be updated by DWT.", queryTitle, message));
  }

  private void markQueriesAsExisting(List<Resource> matchingTemplateQueries, String queryId) {
    matchingTemplateQueries.forEach(templateQuery -> {
      // The id is added as a new statement; any identifier already on the template query is kept.
      templateQuery.addProperty(DCTerms.identifier, queryId);
    });
  }

}
