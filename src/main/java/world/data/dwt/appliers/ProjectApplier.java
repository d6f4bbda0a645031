/*
 * Reconciles one project from the template graph with its remote copy through the project API. A
 * GET whose 404 is turned into a NotFoundException signals that the project must be created.
 * Creation sends the create request, then up to two separate updates, one for the title and one
 * for linked datasets. detailResource gathers remote files through processRawFile and then runs
 * the shared file and query reconciliation; deletes are sent only when allowCleanup is set.
 */
package world.data.dwt.appliers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.shared.NotFoundException;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.api.DdwProjectApi;
import world.data.dwt.dto.ProjectDto;
import world.data.dwt.dto.ResourceFileDto;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;

public class ProjectApplier extends ResourceFileAndQueryApplier<ProjectDto> {

  private final DdwProjectApi projectApi;

  public ProjectApplier(Resource project,
                        Map<CharSequence, Object> context,
                        RequestProcessor requestProcessor,
                        File dir,
                        boolean preprocess,
                        DdwProjectApi projectApi,
                        DdwFileUploadApi fileUploadApi,
                        Model templateGraph,
                        boolean allowCleanup) {
    super(ProjectDto.from(project, context), project, context, requestProcessor, dir, preprocess, fileUploadApi, projectApi, templateGraph, allowCleanup);
    this.projectApi = projectApi;
  }

  @Override
  public boolean shouldCreateNewResource() {
    try {
      // Unlike datasets there is no reference-type shortcut, so every project is probed. The 404
      // check comes first because a 404 would also fail isSuccessful and escape as a
      // RuntimeException.
      requestProcessor.processRequest(projectApi.buildGetProjectRequest(dto), response -> {
        if (response.code() == 404) {
          throw new NotFoundException(String.format("Resource not found %s", response));
        }
        if (!response.isSuccessful()) {
          throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
        }
      });
      return false;
    } catch (NotFoundException exception) {
      return true;
    }
  }

  @Override
  public void createResource() {
    requestProcessor.processRequest(projectApi.buildCreateProjectRequest(dto), DefaultResponseProcessor.INSTANCE);
    String title = dto.getTitle();
    if (title != null) {
      // Each field is sent in its own update, and only when the template supplies it.
      requestProcessor.processRequest(projectApi.buildUpdateProjectRequest(dto, new JSONObject().put("title", title)), DefaultResponseProcessor.INSTANCE);
    }
    List<JSONObject> linkedDatasets = dto.getLinkedDatasets();
    if (!linkedDatasets.isEmpty()) {
      // Using two updates rather than one body means a project with a title and linked datasets
      // costs three requests: the create plus two updates.
      requestProcessor.processRequest(projectApi.buildUpdateProjectRequest(dto, new JSONObject().put("linkedDatasets", linkedDatasets)), DefaultResponseProcessor.INSTANCE);
    }
  }

  @Override
  public void detailResource() {
    // Filled from the response callback with the files processRawFile keeps; unrecognised source
    // URLs are deleted there instead.
    List<ResourceFileDto> apiProjectFiles = new ArrayList<>();
    requestProcessor.processRequest(projectApi.buildGetProjectRequest(dto), response -> {
      if (!response.isSuccessful()) {
        throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
      }
      // A missing body fails with this message rather than a bare NullPointerException.
      JSONObject projectResponseBody = new JSONObject(Objects.requireNonNull(response.body(), "response body cannot be empty").string());
      if (projectResponseBody.has("files")) {
        JSONArray items = projectResponseBody.getJSONArray("files");
        items.forEach(item -> processRawFile(apiProjectFiles, (JSONObject) item, dto.getOwnerId(), dto.getProjectId()));
      }
    });
    applyFiles(apiProjectFiles);
    applyQueries();
  }

  @Override
  void deleteQueries(List<ResourceQueryDto> queryDtosToDelete) {
    if (allowCleanup) {
      queryDtosToDelete.forEach(dto -> requestProcessor.processRequest(projectApi.buildDeleteQueryRequest(dto), DefaultResponseProcessor.INSTANCE));
    }
  }

  @Override
  void deleteFile(ResourceFileDto fileDto) {
    // Without allowCleanup the remote file stays, yet the base class may still upload the template
    // version afterwards.
    if (allowCleanup) {
      requestProcessor.processRequest(projectApi.buildDeleteResourceFileRequest(fileDto), DefaultResponseProcessor.INSTANCE);
    }
  }
}
