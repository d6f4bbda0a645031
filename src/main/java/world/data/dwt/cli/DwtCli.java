/*
 * Entry point: main initialises Jena ARQ, registers a converter turning each filter string into an
 * ExtractCommand.Filter, and exits with picocli's result code.
 */
package world.data.dwt.cli;

import org.apache.jena.query.ARQ;

import picocli.CommandLine;

@CommandLine.Command(name = "dwt",
        subcommands = {
            ApplyCommand.class,
            ExtractCommand.class
        },
        mixinStandardHelpOptions = true
)
public class DwtCli implements Runnable {

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        ARQ.init();

        CommandLine cli = new CommandLine(new DwtCli());
        cli.registerConverter(ExtractCommand.Filter.class, ExtractCommand.Filter::new);
        System.exit(cli.execute(args));
    }

    @Override
    public void run() {
        // Runs only when no subcommand is given, and reports that as a usage error.
        throw new CommandLine.ParameterException(spec.commandLine(), "Missing required subcommand");
    }
}
