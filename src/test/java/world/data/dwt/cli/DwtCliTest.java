package world.data.dwt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class DwtCliTest {

    static int run(ByteArrayOutputStream out, String... args) {
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            CommandLine cli = new CommandLine(new DwtCli());
            cli.registerConverter(ExtractCommand.Filter.class, ExtractCommand.Filter::new);
            return cli.execute(args);
        } finally {
            System.setOut(original);
        }
    }

    @Test
    void mockApplyRunsTheExampleInDependencyOrder() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, run(out, "apply", "-m", "-d", "example", "-t", "template.ttl", "-v", "owner=acme"));

        List<String> mocked = out.toString().lines()
                .filter(line -> line.startsWith("mocking "))
                .map(line -> line.substring("mocking https://localhost/v0/".length()))
                .distinct()
                .collect(Collectors.toList());
        assertEquals(List.of(
                "users/acme",
                "datasets/acme/sales",
                "uploads/acme/sales/files/sales.csv",
                "uploads/acme/sales/files/README.md",
                "datasets/acme/sales/queries?limit=100",
                "datasets/acme/sales/queries",
                "datasets/acme/sales/files"), mocked);
    }

    @Test
    void noSubcommandIsAUsageError() {
        assertEquals(2, run(new ByteArrayOutputStream()));
    }
}
