/*
 * Builds create, read and update requests for projects under /v0/projects/{owner}, and through
 * DdwQueriesApi query requests on them. The create body uses the project API's field names, for
 * instance objective for the description.
 */
package world.data.dwt.api;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import world.data.dwt.dto.ProjectDto;
import world.data.dwt.processors.RequestProcessor;

public class DdwProjectApi extends DdwResourceApi implements DdwQueriesApi {

    public DdwProjectApi(HttpUrl apiUrl, boolean debugMode) {
        super(apiUrl, debugMode);
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("projects");
    }

    /**
     * GET on /projects/{owner}/{projectId}.
     */
    public Request buildGetProjectRequest(ProjectDto dto) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(dto.getOwnerId())
                        .addPathSegment(dto.getProjectId())
                        .build())
                .build();
    }

    /**
     * POST to /projects/{owner} with the project id as title and the description sent as objective
     * when set.
     */
    public Request buildCreateProjectRequest(ProjectDto dto) {
        JSONObject createBodyBuilder = new JSONObject();

        createBodyBuilder.put("title", dto.getProjectId());

        String description = dto.getDescription();
        if (description != null) {
            createBodyBuilder.put("objective", description);
        }

        List<String> tags = dto.getTags();
        // Tags are sent only when the list is non-null and non-empty, so an empty list omits the
        // key.
        if (tags != null && !tags.isEmpty()) {
            createBodyBuilder.put("tags", tags);
        }

        createBodyBuilder.put("visibility", dto.getVisibility());

        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(dto.getOwnerId())
                        .build())
                .post(RequestBody.create(createBodyBuilder.toString(), MediaType.parse("application/json")))
                .build();
    }

    /**
     * PATCH keyed by the DTO's owner and project id, with the caller's JSON sent as given.
     */
    public Request buildUpdateProjectRequest(ProjectDto dto, JSONObject infoToUpdate) {
        return RequestProcessor.request()
                .url(getBaseResourcePath()
                        .addPathSegment(dto.getOwnerId())
                        .addPathSegment(dto.getProjectId())
                        .build())
                .patch(RequestBody.create(infoToUpdate.toString(), MediaType.parse("application/json")))
                .build();
    }

}
