package world.data.dwt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static world.data.dwt.cli.ApplyStandInTest.apply;
import static world.data.dwt.cli.ApplyStandInTest.files;
import static world.data.dwt.cli.ApplyStandInTest.get;
import static world.data.dwt.cli.ApplyStandInTest.queries;
import static world.data.dwt.cli.ApplyStandInTest.send;
import static world.data.dwt.cli.DwtCliTest.run;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ApiServer;
import world.data.dwt.DWT;

/**
 * dwt extract against the API stand-in, which each test class starts on localhost:443.
 */
class ExtractStandInTest {

    static ApiServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = start();
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    /**
     * Uses the same settings as ApplyStandInTest, kept in one method so a restart gets an
     * identical server.
     */
    static ApiServer start() throws Exception {
        return ApiServer.start(Path.of(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword"), "test-token", List.of("acme"));
    }

    /**
     * Requires exit code 0, then loads template.ttl from the output folder, where extract writes
     * it alongside the downloaded files.
     */
    static Model extract(Path out, String... options) {
        List<String> args = new ArrayList<>(List.of("extract", "-o", out.toString()));
        args.addAll(List.of(options));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        assertEquals(0, run(printed, args.toArray(new String[0])), printed.toString());
        return RDFDataMgr.loadModel(out.resolve("template.ttl").toString());
    }

    /**
     * The tests address the created dataset as acme/<id>, so the server takes the dataset id from
     * the title passed here.
     */
    static void createDataset(String id) throws IOException {
        send("POST", "datasets/acme", "{\"title\": \"" + id + "\", \"description\": \"About " + id
                + "\", \"tags\": [\"t\"], \"visibility\": \"OPEN\"}");
    }

    static String createQuery(String resource, String name, String language, String content) throws IOException {
        // Answers the id the server assigned, which extract uses in the query node's name.
        return send("POST", resource + "/queries", new JSONObject().put("name", name).put("language", language)
                .put("content", content).toString()).getString("id");
    }

    /**
     * Builds the IRI extract gives a node; the returned resource equals the extracted node when
     * one exists.
     */
    static Resource node(Model model, String localName) {
        return model.createResource("http://tmp/" + localName);
    }

    @Test
    void extractsADatasetWithItsQueriesAndFiles(@TempDir Path out) throws IOException {
        createDataset("quarterly");
        send("PUT", "uploads/acme/quarterly/files/data.csv", "a,b");
        String sum = createQuery("datasets/acme/quarterly", "Sum", "SQL", "SELECT 1");
        String all = createQuery("datasets/acme/quarterly", "All", "SPARQL", "SELECT * {}");
        // Registers two files whose sources are query URLs: a results URL that extract turns into
        // a dwt:File, and a shortened /s/ URL that becomes a dwt:Source.
        send("POST", "datasets/acme/quarterly/files", "{\"files\": ["
                + "{\"name\": \"sum.csv\", \"source\": {\"url\": \"https://localhost/v0/queries/" + sum + "/results\"}},"
                + "{\"name\": \"all.json\", \"source\": {\"url\": \"https://localhost/s/" + all + "?x=1\"}}]}");

        Model model = extract(out, "-d", "acme/quarterly");

        Resource dataset = node(model, "dataset-acme_quarterly");
        assertTrue(dataset.hasProperty(RDF.type, DWT.Dataset));
        assertEquals(node(model, "agent-acme"), dataset.getPropertyResourceValue(DWT.owner));
        assertTrue(node(model, "agent-acme").hasProperty(RDF.type, DWT.Agent));
        assertEquals("quarterly", dataset.getProperty(DCTerms.title).getString());
        assertEquals("About quarterly", dataset.getProperty(DCTerms.description).getString());
        assertEquals("t", dataset.getProperty(DWT.tag).getString());
        assertEquals("OPEN", dataset.getProperty(DWT.visibility).getString());

        Resource sumQuery = node(model, "query-" + sum);
        assertTrue(sumQuery.hasProperty(RDF.type, DWT.SqlQuery));
        assertEquals("Sum", sumQuery.getProperty(DCTerms.title).getString());
        assertEquals("SELECT 1", sumQuery.getProperty(DWT.content).getString());
        assertTrue(node(model, "query-" + all).hasProperty(RDF.type, DWT.SparqlQuery));

        Resource dataFile = dataset.getPropertyResourceValue(DWT.file);
        assertEquals("data.csv", dataFile.getProperty(DWT.filename).getString());
        // The uploaded file is downloaded below the output folder at owner/id/name, and the
        // template holds that absolute path.
        assertEquals("a,b", Files.readString(Path.of(dataFile.getProperty(DWT.path).getString())));
        assertEquals(out.resolve("acme/quarterly/data.csv").toString(), dataFile.getProperty(DWT.path).getString());

        // Query-backed files are found by filename rather than by IRI.
        Resource resultFile = model.listSubjectsWithProperty(DWT.filename, "sum.csv").next();
        assertTrue(resultFile.hasProperty(RDF.type, DWT.File));
        assertEquals(sumQuery, resultFile.getPropertyResourceValue(DWT.query));
        Resource sourceFile = model.listSubjectsWithProperty(DWT.filename, "all.json").next();
        assertTrue(sourceFile.hasProperty(RDF.type, DWT.Source));
        assertEquals(node(model, "query-" + all), sourceFile.getPropertyResourceValue(DWT.query));
    }

    @Test
    void extractsAProjectWithItsLinkedDatasetsAsReferences(@TempDir Path out) throws IOException {
        createDataset("base");
        send("POST", "projects/acme", "{\"title\": \"plan\", \"objective\": \"Goal\", \"tags\": [\"p\"], \"visibility\": \"PRIVATE\"}");
        // base is linked twice, yet extract must write it once and fetch it once.
        send("PATCH", "projects/acme/plan", "{\"linkedDatasets\": [{\"owner\": \"acme\", \"id\": \"base\"}, {\"owner\": \"acme\", \"id\": \"base\"}]}");
        send("PUT", "uploads/acme/plan/files/notes.md", "notes");
        String look = createQuery("projects/acme/plan", "Look", "SQL", "SELECT 2");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Called directly rather than through extract() so the printed requests can be counted.
        assertEquals(0, run(printed, "extract", "-o", out.toString(), "-p", "acme/plan"));
        Model model = RDFDataMgr.loadModel(out.resolve("template.ttl").toString());

        Resource project = node(model, "project-acme_plan");
        assertTrue(project.hasProperty(RDF.type, DWT.Project));
        assertEquals("Goal", project.getProperty(DCTerms.description).getString());
        assertEquals("p", project.getProperty(DWT.tag).getString());
        assertEquals("notes", Files.readString(Path.of(project.getPropertyResourceValue(DWT.file).getProperty(DWT.path).getString())));
        assertEquals(project, node(model, "query-" + look).getPropertyResourceValue(DWT.owner));
        Resource linked = node(model, "dataset-acme_base");
        assertEquals(linked, project.getPropertyResourceValue(DWT.linkedDataset));
        // A linked dataset becomes a ReferenceDataset, which apply neither creates nor looks up.
        assertTrue(linked.hasProperty(RDF.type, DWT.ReferenceDataset));
        // split with limit -1 keeps trailing empty strings, so the part count minus one is the
        // number of GET lines for base, which must be exactly one.
        assertEquals(1, printed.toString().split("GET https://localhost/v0/datasets/acme/base\n", -1).length - 1);
    }

    @Test
    void extractsSeveralDatasetsAndProjectsIntoOneTemplate(@TempDir Path out) throws IOException {
        createDataset("one");
        createDataset("two");
        send("POST", "projects/acme", "{\"title\": \"three\", \"visibility\": \"PRIVATE\"}");

        // -d accepts a full URL as well as owner/id.
        Model model = extract(out, "-d", "https://localhost/acme/one", "-d", "acme/two", "-p", "acme/three");

        // Only the two datasets are typed Dataset; the project carries its own type.
        assertEquals(Set.of(node(model, "dataset-acme_one"), node(model, "dataset-acme_two")),
                model.listSubjectsWithProperty(RDF.type, DWT.Dataset).toSet());
        assertTrue(node(model, "project-acme_three").hasProperty(RDF.type, DWT.Project));
    }

    @Test
    void refusesAnInvalidIdAndAFileOutsideTheOutFolder(@TempDir Path dir) throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An id without an owner/ part is refused with exit code 1.
        assertEquals(1, run(printed, "extract", "-o", dir.resolve("out").toString(), "-d", "foo"));
        assertTrue(printed.toString().contains("foo is not a valid dataset ID"), printed.toString());

        createDataset("escape");
        // %2F keeps the slash inside the file name, so the server stores a file named ../x.
        send("PUT", "uploads/acme/escape/files/..%2Fx", "outside");
        printed.reset();
        assertEquals(1, run(printed, "extract", "-o", dir.resolve("out").toString(), "-d", "acme/escape"));
        assertTrue(printed.toString().contains("File name [../x] resolves outside of"), printed.toString());
        // ../x from out/acme/escape would land at out/acme/x; the check stops the write before it
        // happens.
        assertTrue(Files.notExists(dir.resolve("out/acme/x")));
    }

    @Test
    void extractedTemplateAppliesBackToTheSameAndToAFreshServer(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("data.csv"), "a,b");
        apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "trip" ; dct:title "Trip" ;
                    dwt:file [ dwt:filename "data.csv" ; dwt:path "data.csv" ] , [ dwt:filename "inline.txt" ; dwt:content "x" ] .
                :q a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Rows" ; dwt:content "SELECT * FROM data" .
                :result a dwt:File ; dwt:owner :ds ; dwt:filename "rows.csv" ; dwt:query :q .
                """);
        // A snapshot of the file entries, compared after the extracted template is applied again.
        Map<String, JSONObject> before = files("datasets/acme/trip");
        String queryId = queries("datasets/acme/trip").get("Rows").getString("id");
        Path out = dir.resolve("out");
        extract(out, "-d", "acme/trip");

        // Paths in the template are written from -o, so -d / resolves them as they are.
        String[] applyExtracted = {"apply", "-d", "/", "-t", out.resolve("template.ttl").toString(), "-c"};
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Applying again with -c to the same server changes nothing: same file names, an identical
        // rows.csv entry and the same query id.
        assertEquals(0, run(printed, applyExtracted), printed.toString());
        assertEquals(before.keySet(), files("datasets/acme/trip").keySet());
        assertEquals(before.get("rows.csv").toString(), files("datasets/acme/trip").get("rows.csv").toString());
        assertEquals(queryId, queries("datasets/acme/trip").get("Rows").getString("id"));

        // The new server starts without the dataset, so the second apply must create everything.
        server.stop();
        server = start();
        printed.reset();
        assertEquals(0, run(printed, applyExtracted), printed.toString());
        assertEquals("Trip", ApplyStandInTest.json("datasets/acme/trip").getString("title"));
        assertEquals("200 a,b", get("file_download/acme/trip/data.csv"));
        assertEquals("200 x", get("file_download/acme/trip/inline.txt"));
        String newQueryId = queries("datasets/acme/trip").get("Rows").getString("id");
        // The query gets a new id on the fresh server, and rows.csv points at that new id rather
        // than the extracted one.
        assertEquals("https://localhost/v0/queries/" + newQueryId + "/results",
                files("datasets/acme/trip").get("rows.csv").getJSONObject("source").getString("url"));
    }
}
