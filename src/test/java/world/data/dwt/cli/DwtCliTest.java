/*
 * Runs the dwt command line in-process and checks mock apply output and exit codes. run points
 * System.out and System.err at one buffer, executes a picocli CommandLine around DwtCli and
 * restores both streams in finally. Because of that, the output of a failing command also ends up
 * in the buffer. ApplyStandInTest and ExtractStandInTest reuse run.
 */
package world.data.dwt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class DwtCliTest {

    /**
     * Runs dwt as main() does, with what it prints to standard output and error in out.
     */
    static int run(ByteArrayOutputStream out, String... args) {
        PrintStream original = System.out;
        PrintStream originalErr = System.err;
        System.setOut(new PrintStream(out, true));
        // Errors go to the same buffer, interleaved with standard output in the order they were
        // printed.
        System.setErr(System.out);
        try {
            CommandLine cli = new CommandLine(new DwtCli());
            // Lets picocli build an ExtractCommand.Filter from option text through its String
            // constructor.
            cli.registerConverter(ExtractCommand.Filter.class, ExtractCommand.Filter::new);
            return cli.execute(args);
        } finally {
            System.setOut(original);
            System.setErr(originalErr);
        }
    }

    @Test
    void mockApplyRunsTheExampleInDependencyOrder() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // -m mocks the HTTP calls and prints a mocking line for each URL; the relative example
        // folder must exist under the working directory.
        assertEquals(0, run(out, "apply", "-m", "-d", "example", "-t", "template.ttl", "-v", "owner=acme"));

        // Strips the host prefix and keeps only the first occurrence of each URL, so the list
        // shows request order: user, dataset, uploads, queries, then the files that reference
        // query results.
        List<String> mocked = out.toString().lines()
                .filter(line -> line.startsWith("mocking "))
                .map(line -> line.substring("mocking https://localhost/".length()))
                .distinct()
                .collect(Collectors.toList());
        assertEquals(List.of(
                "v0/users/acme",
                "v0/datasets/acme/sales",
                "v0/uploads/acme/sales/files/sales.csv",
                "v0/uploads/acme/sales/files/README.md",
                "v0/datasets/acme/sales/queries?limit=100",
                "v0/datasets/acme/sales/queries",
                "urls/query_result_download/acme/sales?filename=query_results&mimetype=application%2Fsparql-results%2Bjson&unsigned=true",
                "v0/datasets/acme/sales/files"), mocked);
    }

    @Test
    void noSubcommandIsAUsageError() {
        // picocli returns 2 for a usage error.
        assertEquals(2, run(new ByteArrayOutputStream()));
    }

    @Test
    void queryApiFollowsTheQuerysOwner(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("t.ttl"), String.join("\n",
                "@prefix : <http://tmp/> . @prefix dwt: <https://templates.data.world/> . @prefix dct: <http://purl.org/dc/terms/> .",
                ":agent a dwt:Agent ; dct:identifier \"acme\" .",
                ":ds a dwt:Dataset ; dwt:owner :agent ; dct:identifier \"ds\" .",
                ":pr a dwt:Project ; dwt:owner :agent ; dct:identifier \"pr\" .",
                ":q1 a dwt:SqlQuery ; dwt:owner :ds ; dct:title \"One\" ; dwt:content \"SELECT 1\" .",
                ":q2 a dwt:SparqlQuery ; dwt:owner :pr ; dct:title \"Two\" ; dwt:content \"ASK {}\" ."));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, run(out, "apply", "-m", "-d", dir.toString(), "-t", "t.ttl"));

        String printed = out.toString();
        // Each query is posted under the path of its own owner, dataset or project.
        assertTrue(printed.contains("POST https://localhost/v0/datasets/acme/ds/queries"), printed);
        assertTrue(printed.contains("POST https://localhost/v0/projects/acme/pr/queries"), printed);
    }
}
