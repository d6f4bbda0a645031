/*
 * Builds requests for the users endpoint under the API root.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.Request;

import world.data.dwt.dto.AgentDto;
import world.data.dwt.processors.RequestProcessor;

public class DdwAgentApi extends DdwResourceApi {
    public DdwAgentApi(HttpUrl apiUrl, boolean debugMode) {
        super(apiUrl, debugMode);
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("users");
    }

    /**
     * GET on /v0/users/{ownerId}, with the path written out rather than taken from
     * getBaseResourcePath.
     */
    public Request buildGetResourceRequest(AgentDto dto) {
        return RequestProcessor.request()
                .url(createApiUrl()
                        .addPathSegment("users")
                        .addPathSegment(dto.getOwnerId())
                        .build())
                .build();
    }
}
