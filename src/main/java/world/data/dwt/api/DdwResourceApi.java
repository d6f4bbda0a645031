/*
 * Base for the API request builders: it holds the API root and debug flag and defines the file
 * delete request, leaving each subclass to name its resource collection. Every request starts from
 * a new builder copied from the root, so requests never share appended segments.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.Request;

import world.data.dwt.dto.ResourceFileDto;
import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.processors.RequestProcessor;

public abstract class DdwResourceApi {

    private final HttpUrl apiUrl;
    protected boolean debugMode;

    public DdwResourceApi(HttpUrl apiUrl, boolean debugMode) {
        this.apiUrl = apiUrl;
        this.debugMode = debugMode;
    }

    /**
     * newBuilder returns a separate builder each time, so segments one request adds do not leak
     * into the next.
     */
    protected HttpUrl.Builder createApiUrl() {
        return apiUrl.newBuilder();
    }

    public abstract HttpUrl.Builder getBaseResourcePath();

    /**
     * DELETE on {base}/{owner}/{id}/files/{fileName}; the base depends on the subclass.
     */
    public Request buildDeleteResourceFileRequest(ResourceFileDto dto) {
        ResourceIdentifier owningResourceDto = dto.getOwningResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("files")
                        .addPathSegment(dto.getFileName())
                        .build()
                )
                .delete()
                .build();
    }
}
