/*
 * Builds the request that adds or updates dataset files from a JSON description, posted to
 * /v0/datasets/{owner}/{id}/files.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.processors.RequestProcessor;

public class DdwFilesApi extends DdwResourceApi {

    public DdwFilesApi(HttpUrl apiUrl, boolean debugMode) {
        super(apiUrl, debugMode);
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("datasets");
    }

    /**
     * POST rather than PUT; the body is sent as given, serialized as application/json.
     */
    public Request buildUpdateDatasetFilesRequest(ResourceIdentifier resourceIdentifier, JSONObject infoToUpdate) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(resourceIdentifier.getOwnerId())
                        .addPathSegment(resourceIdentifier.getIdentifier())
                        .addPathSegment("files")
                        .build()
                )
                .post(RequestBody.create(infoToUpdate.toString(), MediaType.parse("application/json")))
                .build();
    }

}
