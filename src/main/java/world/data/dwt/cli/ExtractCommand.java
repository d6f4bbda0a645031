/*
 * Implements the extract subcommand, which pulls templates for the given datasets and projects
 * into one shared RDF model and writes it as template.ttl in the output directory. Each ID is
 * parsed into owner and asset, and a subdirectory outdir/owner/asset is made for that asset's
 * files. The shared ExtractProcessor then fills the model, handling datasets before projects.
 * Filters are passed only to project extraction.
 */
package world.data.dwt.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.apache.jena.vocabulary.DCTerms;

import picocli.CommandLine;

import world.data.dwt.DWT;
import world.data.dwt.processors.ExtractProcessor;

@CommandLine.Command(
    name = "extract",
    mixinStandardHelpOptions = true
)
public class ExtractCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-d", "--dataset"}, description = "ID of a dataset from which to extract template")
    List<String> datasets;

    @CommandLine.Option(names = {"-p", "--project"}, description = "ID of a project from which to extract template")
    List<String> projects;

    @CommandLine.Option(names = {"-f", "--filter"}, description = "Filters to apply to assets to extract")
    List<Filter> filters;

    @CommandLine.Option(names = {"-o", "--outdir"}, description = "Directory into which to write template assets", defaultValue = ".")
    File outdir;

    public static class Filter {
        public final String orgid;
        public Filter(String orgid) { this.orgid = orgid; }
    }

    private static final Pattern ASSET_ID = Pattern.compile("(?:https://[^/]+/)?([^/]+)/([^/]+)");

    @Override
    public Integer call() throws Exception {
        // Ensure we have somewhere to write out the template assets
        outdir.mkdirs();

        // Shared between project and dataset extractors
        final ExtractProcessor processor = new ExtractProcessor();

        // Shared template model between resources
        final Model templateModel = ModelFactory.createDefaultModel();
        final String local = "http://tmp/";
        templateModel.setNsPrefix("", local);
        templateModel.setNsPrefix("dwt", DWT.NS);
        templateModel.setNsPrefix("dct", DCTerms.NS);

        // Optionally extract from datasets
        if (datasets != null)
            datasets.forEach(dataset -> {
                Matcher matcher = ASSET_ID.matcher(dataset);
                // An invalid ID throws from inside forEach, which ends the command before
                // template.ttl is written, even for IDs already extracted.
                if (!matcher.matches())
                    throw new IllegalArgumentException(String.format("%s is not a valid dataset ID", dataset));

                // Needed for relative file paths
                String ownerId = matcher.group(1);
                String datasetId = matcher.group(2);

                // Make a subdir
                String subdirName = String.join("/", outdir.getPath(), ownerId, datasetId);
                File subdir = new File(subdirName);
                subdir.mkdirs();

                processor.extractDatasetTemplate(templateModel, subdir, ownerId, datasetId, false);
            });

        // Optionally extract from projects
        if (projects != null)
            projects.forEach(project -> {
                Matcher matcher = ASSET_ID.matcher(project);
                if (!matcher.matches())
                    throw new IllegalArgumentException(String.format("%s is not a valid project ID", project));

                // Needed for relative file paths
                String ownerId = matcher.group(1);
                String projectId = matcher.group(2);

                // Make a subdir
                String subdirName = String.join("/", outdir.getPath(), ownerId, projectId);
                File subdir = new File(subdirName);
                subdir.mkdirs();

                processor.extractProjectTemplate(templateModel, subdir, ownerId, projectId, filters);
            });

        // Write template out
        try (FileOutputStream stream = new FileOutputStream(new File(outdir, "template.ttl"))) {
            RDFDataMgr.write(stream, templateModel, RDFFormat.TURTLE);
        }
        return 0;
    }
}
