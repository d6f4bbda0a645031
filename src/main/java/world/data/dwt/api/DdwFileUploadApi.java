/*
 * Builds PUT requests that upload one file into a dataset or project through
 * /v0/uploads/{owner}/{id}/files/{fileName}, either streamed from a local file or taken from
 * content the DTO already holds. Both send the bytes as application/octet-stream.
 */
package world.data.dwt.api;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import world.data.dwt.dto.ResourceDataFileDto;
import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.processors.RequestProcessor;

public class DdwFileUploadApi extends DdwResourceApi {

    public DdwFileUploadApi(HttpUrl apiUrl, boolean debugMode) {
        super(apiUrl, debugMode);
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("uploads");
    }

    /**
     * The file name is one path segment, so OkHttp percent-encodes any slash in it instead of
     * making subfolders.
     */
    public Request buildUploadDatasetLocalFileRequest(ResourceDataFileDto dto, File file) {
        ResourceIdentifier owningResourceDto = dto.getOwningResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("files")
                        .addPathSegment(dto.getFileName())
                        .build())
                .put(RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
    }

    /**
     * Same target URL as the local file upload; the body comes from the DTO's content instead of a
     * file on disk.
     */
    public Request buildUploadDatasetFileContentRequest(ResourceDataFileDto dto) {
        ResourceIdentifier owningResourceDto = dto.getOwningResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("files")
                        .addPathSegment(dto.getFileName())
                        .build())
                .put(RequestBody.create(dto.getContent(), MediaType.parse("application/octet-stream")))
                .build();
    }

}
