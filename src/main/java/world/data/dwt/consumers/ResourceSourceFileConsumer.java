/*
 * Creates a file from saved query results through a source-file API. That API talks to both the
 * main API and a SPARQL proxy. When the applier says the file must be created, the code waits 15
 * seconds outside debug mode and then creates it. Existing files are left untouched.
 */
package world.data.dwt.consumers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwSourceFileApi;
import world.data.dwt.appliers.ResourceQueryResultsSourceFileApplier;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.RequestProcessor;

public class ResourceSourceFileConsumer extends BaseConsumer {

    public ResourceSourceFileConsumer(HttpUrl apiUrl,
                                      boolean debugMode,
                                      boolean allowCleanup,
                                      RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
    }

    @Override
    public void execute(Resource resource, Map<CharSequence, Object> context, Model templateGraph) {
        // The proxy address comes from a constant in DwtUtils, not from the apiUrl passed to the
        // constructor, so the two endpoints are configured separately.
        HttpUrl sparqlProxyHttp = HttpUrl.parse(DwtUtils.SPARQL_PROXY_URL);
        DdwSourceFileApi sourceApi = new DdwSourceFileApi(apiUrl, sparqlProxyHttp, debugMode);
        ResourceQueryResultsSourceFileApplier applier = new ResourceQueryResultsSourceFileApplier(
                resource, context, requestProcessor,
                sourceApi, templateGraph, allowCleanup);
        ResourceQueryResultFileDto dto = applier.getDto();

        // No update branch exists here, unlike the query-result file consumer. An existing file
        // produces no request.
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
        }
    }
}
