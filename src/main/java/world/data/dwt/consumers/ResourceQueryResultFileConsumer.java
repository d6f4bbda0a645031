/*
 * Creates or updates a file whose contents come from a saved query's results. A files API client
 * and a queries endpoint URL go into a ResourceQueryResultFileApplier. A new file is created only
 * after a fixed wait, which is skipped in debug mode. An existing file is updated instead.
 */
package world.data.dwt.consumers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwFilesApi;
import world.data.dwt.appliers.ResourceQueryResultFileApplier;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.RequestProcessor;

public class ResourceQueryResultFileConsumer extends BaseConsumer {

    public ResourceQueryResultFileConsumer(HttpUrl apiUrl,
                                           boolean debugMode,
                                           boolean allowCleanup,
                                           RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
    }

    @Override
    public void execute(Resource file, Map<CharSequence, Object> context, Model templateGraph) {
        DdwFilesApi filesApi = new DdwFilesApi(apiUrl, debugMode);
        ResourceQueryResultFileApplier applier = new ResourceQueryResultFileApplier(
                file, context, requestProcessor,
                filesApi,
                DwtUtils.createApiUrl().newBuilder().addPathSegment("queries").build(),
                templateGraph,
                allowCleanup
        );
        ResourceQueryResultFileDto dto = applier.getDto();

        if (applier.shouldCreateNewResource()) {
            if (!this.debugMode) {
                // Give the ingest time to finish before creating the file
                int milliseconds = 15 * 1000;
                try {
                    System.out.println("sleeping to wait for ingest...");
                    Thread.sleep(milliseconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println(String.format("Creating %s %s", dto.getType(), dto.getFormattedIdentifier()));
            applier.createResource();
        } else {
            applier.updateResource();
        }
    }

}
