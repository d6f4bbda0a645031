/*
 * Keeps a dataset file entry that points at a query's results in step with the template. The DTO
 * supplies the file name, query id, owning dataset and any existing identifier. createResource
 * adds the entry when none exists, while updateResource resends it only when the existing
 * identifier differs from the query id. Both paths build the same files array from the file name,
 * query id and base queries URL, and send it as a dataset files update.
 */
package world.data.dwt.appliers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.DwtUtils;
import world.data.dwt.api.DdwFilesApi;
import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;

public class ResourceQueryResultFileApplier extends BaseApplier<ResourceQueryResultFileDto> {
    private final DdwFilesApi filesApi;
    private HttpUrl baseQueriesApiUrl;

    public ResourceQueryResultFileApplier(Resource resource, Map<CharSequence, Object> context, RequestProcessor requestProcessor, DdwFilesApi filesApi, HttpUrl baseQueriesApiUrl, Model templateGraph, boolean allowCleanup) {
        super(ResourceQueryResultFileDto.from(resource, context), resource, context, requestProcessor, templateGraph, allowCleanup);
        this.filesApi = filesApi;
        this.baseQueriesApiUrl = baseQueriesApiUrl;
    }

    @Override
    public boolean shouldCreateNewResource() {
        // No existing identifier means the file is not yet on the dataset.
        return dto.getExistingIdentifier() == null;
    }

    @Override
    public void createResource() {
        JSONArray files = DwtUtils.buildQueryResultFileUpdateArray(dto.getFileName(), dto.getQueryId(), baseQueriesApiUrl);
        try {
            requestProcessor.processRequest(filesApi.buildUpdateDatasetFilesRequest(dto.getOwningResourceIdentifier(), new JSONObject().put("files", files)), DefaultResponseProcessor.INSTANCE);
        } catch (Exception e) {
            // Failures are printed rather than thrown, so a failed file update does not propagate
            // out of createResource.
            System.out.println(e.getMessage());
        }
    }

    public void updateResource() {
        if (dto.getExistingIdentifier() != null) {
            ResourceIdentifier resourceIdentifier = dto.getOwningResourceIdentifier();
            // An identifier equal to the query id is treated as unchanged and no request is sent;
            // only a differing one triggers the update below.
            if (!dto.getExistingIdentifier().equals(dto.getQueryId())) {
                JSONArray files = DwtUtils.buildQueryResultFileUpdateArray(dto.getFileName(), dto.getQueryId(), baseQueriesApiUrl);

                requestProcessor.processRequest(filesApi.buildUpdateDatasetFilesRequest(resourceIdentifier, new JSONObject().put("files", files)), response -> {
                    if (!response.isSuccessful())
                        throw new RuntimeException(String.format("Unexpected code %s", response.toString()));

                });
            } else {
                System.out.println(String.format("Skipping updating query result file \"%s\" on dataset %s because no change in source URL is present.", dto.getFileName(), resourceIdentifier.getFormattedIdentifier()));
            }
        }
    }
}
