/*
 * Default methods that build query requests under {base}/{owner}/{id}/queries, where the base
 * comes from the implementing class. DdwDatasetApi and DdwProjectApi implement it through their
 * getBaseResourcePath, so the same code targets either datasets or projects. Each method reads the
 * owning resource from the DTO and appends its owner and identifier before the queries segment.
 * Requests are only built here; sending them is left to the caller.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.processors.RequestProcessor;

public interface DdwQueriesApi {

    /**
     * Must return a fresh builder on every call, since each default method appends its own
     * segments to it.
     */
    HttpUrl.Builder getBaseResourcePath();

    /**
     * GET on the queries list with limit=100, so one call returns at most a hundred queries.
     */
    default Request buildGetQueriesRequest(ResourceIdentifier resourceIdentifier) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(resourceIdentifier.getOwnerId())
                        .addPathSegment(resourceIdentifier.getIdentifier())
                        .addPathSegment("queries")
                        .addQueryParameter("limit", "100")
                        .build()
                )
                .build();
    }

    /**
     * Targets the queries collection of the owning resource, with no query id segment and no limit
     * parameter.
     */
    default Request buildGetQueryRequest(ResourceQueryDto dto) {
        ResourceIdentifier owningResourceDto = dto.getResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("queries")
                        .build())
                .build();
    }

    /**
     * POST of a new query with name, language and content from the DTO, always published; a null
     * field is dropped by org.json's put.
     */
    default Request buildCreateQueryRequest(ResourceQueryDto dto) {
        JSONObject createBodyBuilder = new JSONObject()
                .put("name", dto.getTitle())
                .put("language", dto.getLanguage())
                .put("content", dto.getContent())
                .put("published", true);

        ResourceIdentifier owningResourceDto = dto.getResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("queries")
                        .build())
                .post(RequestBody.create(createBodyBuilder.toString(), MediaType.parse("application/json")))
                .build();
    }

    /**
     * PUT to /queries/{queryId}, replacing the query with the caller's JSON rather than patching
     * it.
     */
    default Request buildUpdateQueryRequest(ResourceQueryDto dto, JSONObject infoToUpdate) {
        ResourceIdentifier owningResourceDto = dto.getResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("queries")
                        .addPathSegment(dto.getQueryId())
                        .build())
                .put(RequestBody.create(infoToUpdate.toString(), MediaType.parse("application/json")))
                .build();
    }

    /**
     * DELETE on /queries/{queryId} of the owning resource.
     */
    default Request buildDeleteQueryRequest(ResourceQueryDto dto) {
        ResourceIdentifier owningResourceDto = dto.getResourceIdentifier();

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addPathSegment("queries")
                        .addPathSegment(dto.getQueryId())
                        .build())
                .delete()
                .build();
    }

}
