/*
 * Creates a saved query on either a project or a dataset. The API client is chosen from the RDF
 * type of the query's owner, then passed to a ResourceQueryApplier. Queries that already exist are
 * neither updated nor detailed.
 */
package world.data.dwt.consumers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import world.data.dwt.DWT;
import world.data.dwt.api.DdwDatasetApi;
import world.data.dwt.api.DdwProjectApi;
import world.data.dwt.api.DdwQueriesApi;
import world.data.dwt.appliers.ResourceQueryApplier;
import world.data.dwt.dto.ResourceQueryDto;
import world.data.dwt.processors.RequestProcessor;

public class ResourceQueryConsumer extends BaseConsumer {

    public ResourceQueryConsumer(HttpUrl apiUrl, boolean debugMode, boolean allowCleanup, RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
    }

    @Override
    public void execute(Resource query, Map<CharSequence, Object> context, Model templateGraph) {
        // The target is a project when the query's own owner is typed as a project.
        boolean isProject = query.getPropertyResourceValue(DWT.owner).hasProperty(RDF.type, DWT.Project);
        // Both clients are usable as DdwQueriesApi, so the applier does not know which kind of
        // owner it is working with.
        DdwQueriesApi api = isProject ? new DdwProjectApi(apiUrl, debugMode) : new DdwDatasetApi(apiUrl, debugMode);
        ResourceQueryApplier applier = new ResourceQueryApplier(query, context, requestProcessor, api, templateGraph, allowCleanup);
        ResourceQueryDto dto = applier.getDto();

        // There is no else branch, so an existing query produces no output and no request.
        if (applier.shouldCreateNewResource()) {
            System.out.println(String.format("Creating %s %s", dto.getType(), dto.getFormattedIdentifier()));
            applier.createResource();
        }
    }

}
