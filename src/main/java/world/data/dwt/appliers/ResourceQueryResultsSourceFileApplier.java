/*
 * Attaches a query's results to a dataset as a file fetched from a download URL. createResource
 * runs two requests in order. The first asks the source-file API for a download URL for the
 * query's results served through the SPARQL proxy, and its callback stores the parsed URL in the
 * url field. The second builds a files array from the file name and that URL, and sends it as a
 * dataset files update.
 */
package world.data.dwt.appliers;

import java.util.Map;
import java.util.Objects;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwSourceFileApi;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;

public class ResourceQueryResultsSourceFileApplier extends BaseApplier<ResourceQueryResultFileDto> {
    private final DdwSourceFileApi sourceApi;
    /**
     * Set only by the first request's callback in createResource and read right after it, so the
     * second request depends on the first having completed.
     */
    private HttpUrl url;

    public ResourceQueryResultsSourceFileApplier(Resource resource, Map<CharSequence, Object> context, RequestProcessor requestProcessor, DdwSourceFileApi sourceApi, Model templateGraph, boolean allowCleanup) {
        super(ResourceQueryResultFileDto.from(resource, context), resource, context, requestProcessor, templateGraph, allowCleanup);
        this.sourceApi = sourceApi;
    }

    @Override
    public boolean shouldCreateNewResource() {
        return dto.getExistingIdentifier() == null;
    }

    @Override
    public void createResource() {
        JSONObject queryResultDownload = DwtUtils.buildQueryResultDownloadPayload(dto.getQueryId(), DwtUtils.SPARQL_PROXY_URL);

        try {
            requestProcessor.processRequest(sourceApi.buildQueryResultDownloadUrl(dto, queryResultDownload), response -> {
                JSONObject body = new JSONObject(Objects.requireNonNull(response.body()).string());
                url = HttpUrl.parse(body.getString("url"));
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate download url", e);
        }

        JSONArray files = DwtUtils.buildQueryResultFileUpdateArrayWithUrl(dto.getFileName(), url);
        try {
            requestProcessor.processRequest(sourceApi.buildUpdateDatasetFilesRequest(dto.getOwningResourceIdentifier(), new JSONObject().put("files", files)), DefaultResponseProcessor.INSTANCE);
        } catch (Exception e) {
            // A failed files update is printed and not rethrown.
            System.out.println(e.getMessage());
        }
    }
}
