/*
 * Creates a saved query on the remote service when the template's query resource has no query id
 * yet. The DTO is built from the query resource and the context. createResource sends the create
 * request through the request processor and writes the returned id back to both the RDF resource
 * and the DTO.
 */
package world.data.dwt.appliers;

import java.util.Map;
import java.util.Objects;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.json.JSONObject;

import world.data.dwt.api.DdwQueriesApi;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.processors.RequestProcessor;

public class ResourceQueryApplier extends BaseApplier<ResourceQueryDto> {
    private final DdwQueriesApi ddwQueriesApi;

    public ResourceQueryApplier(Resource query, Map<CharSequence, Object> context, RequestProcessor requestProcessor, DdwQueriesApi ddwQueriesApi, Model templateGraph, boolean allowCleanup) {
        super(ResourceQueryDto.from(query, context), query, context, requestProcessor, templateGraph, allowCleanup);
        this.ddwQueriesApi = ddwQueriesApi;
    }

    @Override
    public boolean shouldCreateNewResource() {
        // A null query id means no remote query exists yet, so one is to be created.
        return dto.getQueryId() == null;
    }

    @Override
    public void createResource() {
        requestProcessor.processRequest(ddwQueriesApi.buildCreateQueryRequest(dto), response -> {
           if (!response.isSuccessful())
               throw new RuntimeException(String.format("Unexpected code %s", response.toString()));

            JSONObject body = new JSONObject(Objects.requireNonNull(response.body()).string());
            String queryId = body.getString("id");
            // The new id is stored on the template resource as dct:identifier and in the DTO, so
            // later steps see the created query.
            resource.addProperty(DCTerms.identifier, queryId);
            dto.setQueryId(queryId);
        });
    }
}
