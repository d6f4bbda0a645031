/*
 * Applies a dataset resource to the remote API. A dataset API client and a file upload API client
 * are created for each call and handed to a DatasetApplier together with the local directory and
 * the preprocess flag. The applier decides whether the dataset must be created; if not, it updates
 * the existing one instead. In both cases it then runs detailResource.
 */
package world.data.dwt.consumers;

import java.io.File;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.api.DdwDatasetApi;
import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.appliers.DatasetApplier;
import world.data.dwt.dto.DatasetDto;
import world.data.dwt.processors.RequestProcessor;

public class DatasetConsumer extends BaseConsumer {

    private final File dir;
    private final boolean preprocess;

    public DatasetConsumer(
            HttpUrl apiUrl, boolean debugMode, File dir,
            boolean preprocess, boolean allowCleanup, RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
        this.dir = dir;
        this.preprocess = preprocess;
    }

    @Override
    public void execute(Resource dataset, Map<CharSequence, Object> context, Model templateGraph) {
        DdwDatasetApi api = new DdwDatasetApi(this.apiUrl, debugMode);
        DdwFileUploadApi fileUploadApi = new DdwFileUploadApi(this.apiUrl, debugMode);
        DatasetApplier applier = new DatasetApplier(dataset, context, requestProcessor, dir, preprocess, api, fileUploadApi, templateGraph, allowCleanup);
        DatasetDto dto = applier.getDto();

        // Exactly one of create or update runs, and detailResource always runs after it. That
        // final step can rely on the dataset existing on the remote side.
        if (applier.shouldCreateNewResource()) {
            System.out.println(String.format("Creating %s %s", dto.getType(), dto.getFormattedIdentifier()));
            applier.createResource();
        } else {
            System.out.println(String.format("Skipping creation of %s %s", dto.getType(), dto.getFormattedIdentifier()));
            applier.updateResource();
        }
        applier.detailResource();
    }

}
