/*
 * Runs the dwt apply command end to end against a local ApiServer on localhost, then checks what
 * that server holds. Each test writes a Turtle template into a temporary folder with PREFIXES in
 * front, runs the CLI through DwtCliTest.run and requires exit code 0. It then reads the results
 * back over HTTPS with the same bearer token the server was started with. The static helpers get,
 * send, json, queries, files and apply are shared with ExtractStandInTest. Server state persists
 * across the class, so each test works on its own dataset or project identifier.
 */
package world.data.dwt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static world.data.dwt.cli.DwtCliTest.run;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ApiServer;

/**
 * dwt apply against the API stand-in, which each test class starts on localhost:443.
 */
class ApplyStandInTest {

    /**
     * Prepended to every template by apply; it declares the agent acme, the only user the server
     * knows, so templates can name :agent as owner.
     */
    static final String PREFIXES = "@prefix : <http://tmp/> .\n"
            + "@prefix dwt: <https://templates.data.world/> .\n"
            + "@prefix dct: <http://purl.org/dc/terms/> .\n"
            + ":agent a dwt:Agent ; dct:identifier \"acme\" .\n";

    /**
     * Shared by all tests in the class: started once before the first and stopped after the last.
     */
    static ApiServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The JSSE trust store named by these system properties is also what the default
        // OkHttpClient here uses to accept the server's certificate; the token must match the
        // Authorization header that get and send add.
        server = ApiServer.start(Path.of(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword"), "test-token", List.of("acme"));
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    /**
     * What the stand-in answers to GET https://localhost/v0/{path}.
     */
    static String get(String path) throws IOException {
        Request request = new Request.Builder().url("https://localhost/v0/" + path)
                .header("Authorization", "Bearer test-token").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Answers the status code and body joined by one space, for example "200 inline acme",
            // so one assertion covers both; try-with-resources closes the response.
            return response.code() + " " + response.body().string();
        }
    }

    /**
     * Sends a request to the stand-in as the API's own client would, and answers its JSON reply.
     */
    static JSONObject send(String method, String path, String body) throws IOException {
        Request request = new Request.Builder().url("https://localhost/v0/" + path)
                .header("Authorization", "Bearer test-token")
                .method(method, RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any status other than 200 fails the test, with the path as the message.
            assertEquals(200, response.code(), path);
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Parses the body of a GET that must succeed; substring(4) drops the three-digit status and
     * its space from get's answer.
     */
    static JSONObject json(String path) throws IOException {
        String reply = get(path);
        assertTrue(reply.startsWith("200 "), reply);
        return new JSONObject(reply.substring(4));
    }

    /**
     * The saved queries of owner/id, by title.
     */
    static Map<String, JSONObject> queries(String resource) throws IOException {
        // Collectors.toMap throws on a duplicate key, so this suits only resources whose query
        // titles are unique; the duplicate-title test reads the records through json instead.
        return StreamSupport.stream(json(resource + "/queries").getJSONArray("records").spliterator(), false)
                .map(JSONObject.class::cast)
                .collect(Collectors.toMap(query -> query.getString("name"), query -> query));
    }

    /**
     * The file entries of a dataset or project, by name.
     */
    static Map<String, JSONObject> files(String resource) throws IOException {
        // Keyed by file name, so a repeated name would also make toMap throw.
        JSONArray files = json(resource).getJSONArray("files");
        return StreamSupport.stream(files.spliterator(), false)
                .map(JSONObject.class::cast)
                .collect(Collectors.toMap(file -> file.getString("name"), file -> file));
    }

    static String apply(Path dir, String template, String... options) throws IOException {
        // Overwrites template.ttl on each call, so a later apply in the same test replaces the
        // earlier template.
        Files.writeString(dir.resolve("template.ttl"), PREFIXES + template);
        List<String> args = new ArrayList<>(List.of("apply", "-d", dir.toString(), "-t", "template.ttl"));
        args.addAll(List.of(options));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The printed output is the failure message when the exit code is not 0, and it is
        // returned so tests can look for log lines.
        int code = run(out, args.toArray(new String[0]));
        assertEquals(0, code, out.toString());
        return out.toString();
    }

    @Test
    void createsANewDatasetWithFilesQueriesAndQueryFiles(@TempDir Path dir) throws IOException {
        // The --preprocess option below fills {{owner}} in this file's content too, as the later
        // download of data.csv shows.
        Files.writeString(dir.resolve("data.csv"), "owner\n{{owner}}\n");
        apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "sales" ;
                    dct:title "Sales of {{owner}}" ; dct:description "About sales" ; dwt:summary "Long text" ;
                    dwt:visibility "OPEN" ; dwt:tag "a", "b" ;
                    dwt:file [ dwt:filename "data.csv" ; dwt:path "data.csv" ] ,
                             [ dwt:filename "inline.txt" ; dwt:content "inline {{owner}}" ] .
                :sql a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Totals" ; dwt:content "SELECT * FROM data" .
                :sparql a dwt:SparqlQuery ; dwt:owner :ds ; dct:title "All" ; dwt:content "SELECT * { ?s ?p ?o }" .
                :result a dwt:File ; dwt:owner :ds ; dwt:filename "totals.csv" ; dwt:query :sql .
                :source a dwt:Source ; dwt:owner :ds ; dwt:filename "all.json" ; dwt:query :sparql .
                """, "--preprocess", "-v", "owner=acme");

        JSONObject dataset = json("datasets/acme/sales");
        assertEquals("Sales of acme", dataset.getString("title"));
        assertEquals("About sales", dataset.getString("description"));
        assertEquals("Long text", dataset.getString("summary"));
        assertEquals("OPEN", dataset.getString("visibility"));
        // Tags are compared as sets, so their order in the reply does not matter.
        assertEquals(Set.of("a", "b"), Set.copyOf(dataset.getJSONArray("tags").toList()));
        assertEquals("200 owner\nacme", get("file_download/acme/sales/data.csv"));
        assertEquals("200 inline acme", get("file_download/acme/sales/inline.txt"));

        Map<String, JSONObject> queries = queries("datasets/acme/sales");
        assertEquals("SQL", queries.get("Totals").getString("language"));
        assertEquals("SELECT * { ?s ?p ?o }", queries.get("All").getString("body"));
        Map<String, JSONObject> files = files("datasets/acme/sales");
        // A File tied to the SQL query points at that query's results URL, while a Source tied to
        // the SPARQL query gets a shortened /s/{id} URL followed by a query string.
        assertEquals("https://localhost/v0/queries/" + queries.get("Totals").getString("id") + "/results",
                files.get("totals.csv").getJSONObject("source").getString("url"));
        assertTrue(files.get("all.json").getJSONObject("source").getString("url")
                .startsWith("https://localhost/s/" + queries.get("All").getString("id") + "?"));
    }

    @Test
    void createsANewProjectWithALinkedDatasetFilesAndQueries(@TempDir Path dir) throws IOException {
        // No --preprocess and no variables here, so the template is used as written.
        apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "linked" .
                :pr a dwt:Project ; dwt:owner :agent ; dct:identifier "research" ; dct:title "Research" ;
                    dct:description "Find out" ; dwt:tag "t" ; dwt:linkedDataset :ds ;
                    dwt:file [ dwt:filename "notes.md" ; dwt:content "notes" ] .
                :q a dwt:SqlQuery ; dwt:owner :pr ; dct:title "Look" ; dwt:content "SELECT 1" .
                """);

        JSONObject project = json("projects/acme/research");
        assertEquals("Research", project.getString("title"));
        // The template's dct:description lands in the project's objective field.
        assertEquals("Find out", project.getString("objective"));
        assertEquals(List.of("t"), project.getJSONArray("tags").toList());
        // The dataset :ds, created from the same template, appears in the project's links by owner
        // and id.
        assertEquals("acme/linked", project.getJSONArray("linkedDatasets").getJSONObject(0).getString("owner")
                + "/" + project.getJSONArray("linkedDatasets").getJSONObject(0).getString("id"));
        assertEquals("200 notes", get("file_download/acme/research/notes.md"));
        assertEquals("SELECT 1", queries("projects/acme/research").get("Look").getString("body"));
    }

    @Test
    void fillsVariablesFromPropertiesFilesOptionsAndFiles(@TempDir Path dir) throws IOException {
        // Both property files set summary; b is passed after a and wins, while title comes only
        // from a.
        Files.writeString(dir.resolve("a.properties"), "title=From A\nsummary=From A\n");
        Files.writeString(dir.resolve("b.properties"), "summary=From B\ndescription=From B\n");
        // readme.txt is read through -v readme=@readme.txt, and its {{title}} is filled in before
        // notes.txt takes in {{readme}}, which gives Read From A.
        Files.writeString(dir.resolve("readme.txt"), "Read {{title}}");
        Files.writeString(dir.resolve("notes.txt"), "{{readme}}");
        // The triple-brace tags slot receives "x", "y" as Turtle text, giving two tag literals;
        // description comes from -v even though b.properties also sets it.
        apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "vars" ;
                    dct:title "{{title}}" ; dwt:summary "{{summary}}" ; dct:description "{{description}}" ;
                    dwt:tag {{{tags}}} ;
                    dwt:file [ dwt:filename "notes.txt" ; dwt:path "notes.txt" ] .
                """, "--preprocess", "-p", dir.resolve("a.properties").toString(), "-p", dir.resolve("b.properties").toString(),
                "-v", "description=From V", "-v", "readme=@readme.txt", "-v", "tags=\"x\", \"y\"");

        JSONObject dataset = json("datasets/acme/vars");
        assertEquals("From A", dataset.getString("title"));
        assertEquals("From B", dataset.getString("summary"));
        assertEquals("From V", dataset.getString("description"));
        assertEquals(Set.of("x", "y"), Set.copyOf(dataset.getJSONArray("tags").toList()));
        assertEquals("200 Read From A", get("file_download/acme/vars/notes.txt"));
    }

    @Test
    void applyingAgainUpdatesAndCleansUpOnlyWithCleanup(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("keep.csv"), "v1");
        // The first run creates the dataset, two files and three queries.
        apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "again" ; dct:title "First" ;
                    dwt:file [ dwt:filename "keep.csv" ; dwt:path "keep.csv" ] , [ dwt:filename "gone.txt" ; dwt:content "x" ] .
                :q1 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Changed" ; dwt:content "SELECT 1" .
                :q2 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Same" ; dwt:content "SELECT 2" .
                :q3 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Dropped" ; dwt:content "SELECT 3" .
                """);
        // All query ids, sorted and joined, so a later check can show that updates kept the same
        // queries instead of recreating them.
        String firstIds = queries("datasets/acme/again").values().stream().map(q -> q.getString("id")).sorted().collect(Collectors.joining());

        // New content, so the second apply must upload keep.csv again.
        Files.writeString(dir.resolve("keep.csv"), "v2");
        String changed = """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "again" ; dct:title "Second" ;
                    dwt:file [ dwt:filename "keep.csv" ; dwt:path "keep.csv" ] .
                :q1 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Changed" ; dwt:content "SELECT 10" .
                :q2 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Same" ; dwt:content "SELECT 2" .
                """;
        // Without -c, the second apply updates what the template still names and leaves gone.txt
        // and the Dropped query in place.
        String printed = apply(dir, changed);
        assertTrue(printed.contains("Skipping creation of dataset acme/again"), printed);
        assertTrue(printed.contains("Skipping updating query \"Same\" because no change in content is present."), printed);
        assertEquals("Second", json("datasets/acme/again").getString("title"));
        assertEquals("200 v2", get("file_download/acme/again/keep.csv"));
        Map<String, JSONObject> queries = queries("datasets/acme/again");
        assertEquals("SELECT 10", queries.get("Changed").getString("body"));
        // Still three queries with the first ids: Changed was updated in place and Dropped was not
        // removed.
        assertEquals(firstIds, queries.values().stream().map(q -> q.getString("id")).sorted().collect(Collectors.joining()));
        assertTrue(files("datasets/acme/again").containsKey("gone.txt"));

        // With -c, remote files and queries the template no longer names are deleted, here
        // gone.txt and Dropped.
        apply(dir, changed, "-c");
        assertEquals(List.of("keep.csv"), List.copyOf(files("datasets/acme/again").keySet()));
        assertEquals(2, queries("datasets/acme/again").size());
        assertEquals("200 v2", get("file_download/acme/again/keep.csv"));

        // a remote file whose name differs from the template's only by case is replaced, not lost
        apply(dir, changed.replace("dwt:filename \"keep.csv\"", "dwt:filename \"Keep.csv\""), "-c");
        assertEquals(List.of("Keep.csv"), List.copyOf(files("datasets/acme/again").keySet()));
    }

    @Test
    void reportsAnUnknownOwnerAndAMissingTemplate(@TempDir Path dir) throws IOException {
        // Changes the agent's identifier to nobody, a user the server does not know.
        Files.writeString(dir.resolve("template.ttl"), PREFIXES.replace("\"acme\"", "\"nobody\"")
                + ":ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier \"theirs\" .");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The owner lookup fails, the RuntimeException is printed and the command exits with 1.
        assertEquals(1, run(out, "apply", "-d", dir.toString(), "-t", "template.ttl"));
        assertTrue(out.toString().contains("RuntimeException: User not found: nobody"), out.toString());

        out.reset();
        // call() returns -1, which main() hands to System.exit: exit code 255
        assertEquals(-1, run(out, "apply", "-d", dir.toString(), "-t", "missing.ttl"));
        assertTrue(out.toString().contains("java.io.FileNotFoundException"), out.toString());
    }

    @Test
    void skipsQueriesWhoseTitleIsNotUniqueOnEitherSide(@TempDir Path dir) throws IOException {
        // Two queries share the title Dup, so the title cannot tell them apart.
        String twice = """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "dups" .
                :q1 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Dup" ; dwt:content "SELECT 1" .
                :q2 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Dup" ; dwt:content "SELECT 2" .
                """;
        // The first run creates both; on the second run duplicates exist on the server and in the
        // template, so both are skipped.
        apply(dir, twice);
        assertTrue(apply(dir, twice).contains("found multiple queries with this title on both the project and the template"));

        // A template with one Dup still meets two on the server, so nothing is updated.
        String printed = apply(dir, """
                :ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier "dups" .
                :q1 a dwt:SqlQuery ; dwt:owner :ds ; dct:title "Dup" ; dwt:content "SELECT 3" .
                """);
        assertTrue(printed.contains("Skipping updating query \"Dup\": found multiple queries with this title on the project."), printed);
        // Read through json rather than queries, because toMap would reject the two Dup names; the
        // bodies remain SELECT 1 and SELECT 2, untouched by SELECT 3.
        assertEquals("SELECT 1SELECT 2", json("datasets/acme/dups/queries").getJSONArray("records").toList().stream()
                .map(query -> ((Map<?, ?>) query).get("body").toString()).sorted().collect(Collectors.joining()));
    }
}
