/*
 * Implements the apply subcommand: it gathers variables, renders them, loads a Turtle template and
 * hands both to an ApplyProcessor. Variables are collected from properties files first and then
 * from -v options, so later sources overwrite earlier keys. Each variable is rendered as a
 * Mustache template against the plain variables. The template file is parsed relative to the root
 * directory, optionally after its own Mustache pass. Any IOException is printed and turns into
 * exit code -1; success returns 0.
 */
package world.data.dwt.cli;

import com.github.piotrkot.mustache.Mustache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.Lang;

import picocli.CommandLine;

import world.data.dwt.DWT;
import world.data.dwt.DwtUtils;
import world.data.dwt.processors.ApplyProcessor;
import world.data.dwt.processors.DebugModeOkHttpClient;

@CommandLine.Command(
        name = "apply",
        mixinStandardHelpOptions = true
)
public class ApplyCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    DwtCli dwtCli;

    @CommandLine.Option(names = {"-t", "--template"}, description = "Template file to apply.", required = true)
    private String template;

    @CommandLine.Option(names = "--preprocess", description = "Preprocess files as templates before uploading (interpolates properties/variables within files).")
    private boolean preprocess;

    @CommandLine.Option(names = {"-v", "--variable"}, description = "Variable key=value pairs to interpolate into your template.")
    private Map<String, String> variables;

    @CommandLine.Option(names = {"-m", "--mock"}, description = "Set to true to run in \"mock mode\" where no data.world resources will be created.", defaultValue = "false")
    private Boolean debugMode;

    @CommandLine.Option(names = {"-c", "--cleanup"}, description = "Set to true to delete existing files and queries", defaultValue = "false")
    private Boolean cleanUp;

    @CommandLine.Option(names = {"-d", "--directory"}, description = "Root directory from which all other files are relative.", defaultValue = ".")
    private File dir;

    @CommandLine.Option(names = {"-p", "--props"}, description = "Properties file from which to load name=value pairs.")
    private List<File> propsFiles;

    public ApplyCommand(String template, Map<String, String> variables, Boolean debugMode, Boolean cleanUp, File dir, List<File> propsFiles) {
        this.template = template;
        this.variables = variables;
        this.debugMode = debugMode;
        this.cleanUp = cleanUp;
        this.dir = dir;
        this.propsFiles = propsFiles;
    }

    ApplyCommand() {}

    @Override
    public Integer call() {
        try {
            // Mock mode swaps in DebugModeOkHttpClient, so every API call goes through that client
            // instead of a standard OkHttp client.
            OkHttpClient client = debugMode ? new DebugModeOkHttpClient() : new OkHttpClient.Builder().build();

            ApplyProcessor processor = new ApplyProcessor(DWT.initializeTypeMap(debugMode, cleanUp, dir, preprocess, client, DwtUtils.createApiUrl()));

            Map<String, String> compiledVariables = new HashMap<>();

            if (propsFiles != null) {
                // Files are loaded in list order, so a key in a later file replaces the same key
                // from an earlier one; a read failure is rethrown unchecked and is not caught by
                // the IOException handler below.
                propsFiles.forEach(propsFile -> {
                    Properties props = new Properties();
                    try (FileInputStream stream = new FileInputStream(propsFile)) {
                        props.load(stream);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    props.forEach((key, value) -> compiledVariables.put(String.valueOf(key), String.valueOf(value)));
                });
            }

            // Command-line variables are added last and win over any properties-file value with
            // the same key.
            if (variables != null) compiledVariables.putAll(variables);

            // Values starting with @ name files, so they are left out of the variables that other
            // templates are rendered with.
            Map<CharSequence, Object> simpleVariables = compiledVariables
                .entrySet()
                .stream()
                .filter(e -> !e.getValue().startsWith("@"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Every value becomes a Mustache template rendered with the simple variables; an @
            // value is first replaced by the contents of the named file under dir. For example,
            // with name=Sales and desc=@desc.md, desc.md is read and its {{name}} renders as
            // Sales, while name itself renders to Sales unchanged.
            Map<CharSequence, Object> context = compiledVariables
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new Mustache(e.getValue().startsWith("@") ? fileToString(e.getValue().substring(1)) : e.getValue()).supply(simpleVariables)));

            Model templateModel = ModelFactory.createDefaultModel();
            try (FileInputStream reader = new FileInputStream(new File(dir, template))) {
                // Set arbitrary base namespace
                String base = "http://tmp/";

                // Preprocessing renders the whole template file through Mustache before Turtle
                // parsing, so variables can appear anywhere in it.
                if (preprocess) {
                    templateModel.read(new StringReader(new Mustache(reader).supply(simpleVariables)), base, Lang.TURTLE.getName());
                } else {
                    templateModel.read(reader, base, Lang.TURTLE.getName());
                }
            }

            processor.apply(templateModel, context);

            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private String fileToString(String filename) {
        try (FileInputStream stream = new FileInputStream(new File(dir, filename))) {
            return IOUtils.toString(stream, Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
