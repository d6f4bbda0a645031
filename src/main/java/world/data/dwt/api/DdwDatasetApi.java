/*
 * Builds create, read and update requests for datasets under /v0/datasets/{owner}, and through
 * DdwQueriesApi query requests on them. Only the request is built here; sending it is left to the
 * caller.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import world.data.dwt.dto.DatasetDto;
import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.processors.RequestProcessor;

public class DdwDatasetApi extends DdwResourceApi implements DdwQueriesApi {

    public DdwDatasetApi(HttpUrl apiUrl, boolean debugMode) {
        super(apiUrl, debugMode);
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("datasets");
    }

    /**
     * GET on /datasets/{owner}/{datasetId}.
     */
    public Request buildGetDatasetRequest(DatasetDto dto) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(dto.getOwnerId())
                        .addPathSegment(dto.getDatasetId())
                        .build())
                .build();
    }

    /**
     * POST to /datasets/{owner}; the dataset id becomes the title, and the description is sent
     * only when set.
     */
    public Request buildCreateDatasetRequest(DatasetDto dto) {
        JSONObject createBodyBuilder = new JSONObject();

        String description = dto.getDescription();
        if (description != null) {
            createBodyBuilder.put("description", description);
        }

        createBodyBuilder.put("title", dto.getDatasetId());
        // org.json's put removes the key when given null, so a missing visibility or tag list
        // leaves that field out of the body.
        createBodyBuilder.put("visibility", dto.getVisibility());
        createBodyBuilder.put("tags", dto.getTags());

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(dto.getOwnerId())
                        .build())
                .post(RequestBody.create(createBodyBuilder.toString(), MediaType.parse("application/json")))
                .build();
    }

    /**
     * PATCH with the caller's JSON sent unchanged, so only the fields it holds are changed.
     */
    public Request buildUpdateDatasetRequest(ResourceIdentifier resourceIdentifier, JSONObject infoToUpdate) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(resourceIdentifier.getOwnerId())
                        .addPathSegment(resourceIdentifier.getIdentifier())
                        .build())
                .patch(RequestBody.create(infoToUpdate.toString(), MediaType.parse("application/json")))
                .build();
    }
}
