/*
 * Reconciles one dataset from the template graph with its remote copy through the dataset API.
 * Existence is probed with a GET whose 404 becomes a NotFoundException, which is read as "create
 * it". Creation is a create request followed by an update carrying the optional metadata.
 * detailResource lists the remote files, sorts each with processRawFile from the base class, then
 * runs the shared file and query reconciliation; deletes of stale files and queries go out only
 * when allowCleanup is set.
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
import org.apache.jena.vocabulary.RDF;
import org.json.JSONObject;

import world.data.dwt.DWT;
import world.data.dwt.api.DdwDatasetApi;
import world.data.dwt.api.DdwFileUploadApi;
import world.data.dwt.dto.DatasetDto;
import world.data.dwt.dto.ResourceFileDto;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;

public class DatasetApplier extends ResourceFileAndQueryApplier<DatasetDto> {

  private final DdwDatasetApi datasetApi;

  public DatasetApplier(Resource dataset,
                        Map<CharSequence, Object> context,
                        RequestProcessor requestProcessor,
                        File dir,
                        boolean preprocess,
                        DdwDatasetApi datasetApi,
                        DdwFileUploadApi fileUploadApi,
                        Model templateGraph,
                        boolean allowCleanup) {
    super(DatasetDto.from(dataset, context), dataset, context, requestProcessor, dir, preprocess, fileUploadApi, datasetApi, templateGraph, allowCleanup);
    this.datasetApi = datasetApi;
  }

  @Override
  public boolean shouldCreateNewResource() throws NotFoundException {
    // Reference datasets are treated as already existing, so no GET is sent for them.
    if (resource.hasProperty(RDF.type, DWT.ReferenceDataset)) {
      return false; // if it's a reference dataset there's nothing to create
    }
    try {
      // The 404 test must come before the isSuccessful test: a 404 is also unsuccessful and would
      // otherwise surface as a RuntimeException that this method does not catch.
      requestProcessor.processRequest(datasetApi.buildGetDatasetRequest(dto), response -> {
        if (response.code() == 404) {
          throw new NotFoundException(String.format("Dataset not found %s", response));
        }
        if (!response.isSuccessful()) {
          throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
        }
      });
      // Reaching here means the callback accepted the response, so the dataset exists.
      return false;
    } catch (NotFoundException exception) {
      return true;
    }
  }

  @Override
  public void createResource() {
    requestProcessor.processRequest(datasetApi.buildCreateDatasetRequest(dto), DefaultResponseProcessor.INSTANCE);
    // Metadata travels in a separate update, sent only after the create request has been
    // processed.
    updateResource();
  }

  public void updateResource() {
    // Only non-null fields go into the body, and tags only when the list is non-empty; for a
    // template with just a title the body is {"title": ...}.
    JSONObject updates = new JSONObject();
    String title = dto.getTitle();
    if (title != null) {
      updates.put("title", title);
    }
    String description = dto.getDescription();
    if (description != null) {
      updates.put("description", description);
    }
    String visibility = dto.getVisibility();
    if (visibility != null) {
      updates.put("visibility", visibility);
    }
    String summary = dto.getSummary();
    if (summary != null) {
      updates.put("summary", summary);
    }
    String autoSyncInterval = dto.getAutoSyncInterval();
    if (autoSyncInterval != null) {
      updates.put("autoSyncInterval", autoSyncInterval);
    }
    List<String> tags = dto.getTags();
    if (tags != null && !tags.isEmpty()) {
      updates.put("tags", tags);
    }
    requestProcessor.processRequest(datasetApi.buildUpdateDatasetRequest(dto.toResourceIdentifier(), updates), DefaultResponseProcessor.INSTANCE);
  }

  @Override
  public void detailResource() {
    // Collects the remote files kept by processRawFile; entries whose source URL does not match
    // are deleted there instead of being added.
    List<ResourceFileDto> apiDatasetFiles = new ArrayList<>();
    requestProcessor.processRequest(datasetApi.buildGetDatasetRequest(dto), response -> {
      if (!response.isSuccessful()) {
        throw new RuntimeException(String.format("Unexpected code %s", response.toString()));
      }
      // A missing body fails with this message instead of a bare NullPointerException.
      JSONObject datasetResponseBody = new JSONObject(Objects.requireNonNull(response.body(), "response body cannot be empty").string());
      if (datasetResponseBody.has("files")) {
        datasetResponseBody.getJSONArray("files").forEach(item -> processRawFile(apiDatasetFiles, (JSONObject) item, dto.getOwnerId(), dto.getDatasetId()));
      }
    });
    applyFiles(apiDatasetFiles);
    applyQueries();
  }

  @Override
  void deleteQueries(List<ResourceQueryDto> queryDtosToDelete) {
    // Without allowCleanup, queries no longer present in the template stay on the dataset
    // untouched.
    if (allowCleanup) {
      queryDtosToDelete.forEach(dto -> requestProcessor.processRequest(datasetApi.buildDeleteQueryRequest(dto), DefaultResponseProcessor.INSTANCE));
    }
  }

  @Override
  void deleteFile(ResourceFileDto fileDto) {
    if (allowCleanup) {
      requestProcessor.processRequest(datasetApi.buildDeleteResourceFileRequest(fileDto), DefaultResponseProcessor.INSTANCE);
    }
  }
}
