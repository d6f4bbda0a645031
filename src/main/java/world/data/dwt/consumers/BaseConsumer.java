/*
 * Holds the connection settings and the request processor that every consumer shares, and declares
 * the single entry point through which a graph resource is applied.
 */
package world.data.dwt.consumers;

import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.processors.RequestProcessor;

public abstract class BaseConsumer {

    protected HttpUrl apiUrl;
    protected boolean debugMode;
    protected boolean allowCleanup;
    protected RequestProcessor requestProcessor;

    public BaseConsumer(HttpUrl apiUrl, boolean debugMode, boolean allowCleanup, RequestProcessor requestProcessor) {
        this.apiUrl = apiUrl;
        this.debugMode = debugMode;
        this.allowCleanup = allowCleanup;
        this.requestProcessor = requestProcessor;
    }

    /**
     * Subclasses take one resource together with its template context and graph, and must push it
     * to the API through requestProcessor.
     */
    public abstract void execute(Resource resource, Map<CharSequence, Object> context, Model templateGraph);

}
