/*
 * Looks up an agent, a user, on the remote API. It builds the lookup request from the agent's
 * identifier and passes it to the shared request processor with the default response handling. The
 * template graph is not used here.
 */
package world.data.dwt.consumers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.api.DdwAgentApi;
import world.data.dwt.dto.AgentDto;
import world.data.dwt.processors.DefaultResponseProcessor;
import world.data.dwt.processors.RequestProcessor;

/**
 * Handles agent resources. It reads one identifier and sends one GET request per execution.
 */
public class AgentConsumer extends BaseConsumer {

    public AgentConsumer(HttpUrl apiUrl, boolean debugMode, boolean allowCleanup, RequestProcessor requestProcessor) {
        super(apiUrl, debugMode, allowCleanup, requestProcessor);
    }

    @Override
    public void execute(Resource agent, Map<CharSequence, Object> context, Model templateGraph) {
        DdwAgentApi api = new DdwAgentApi(this.apiUrl, debugMode);
        AgentDto dto = AgentDto.from(agent, context);

        requestProcessor.processRequest(api.buildGetResourceRequest(dto), DefaultResponseProcessor.INSTANCE);
    }

}
