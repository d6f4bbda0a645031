/*
 * Defines the RDF classes and properties of the template vocabulary, each built by appending a
 * local name to NS, and builds the table that chooses a consumer for each template resource type.
 * initializeTypeMap wraps the given HTTP client in one RequestProcessor and hands that same
 * processor to every consumer it creates, so all of them send requests through one client. The two
 * query types share a single consumer instance. ReferenceDataset and ReferenceQuery get no entry,
 * so looking either up in the returned map gives null.
 */
package world.data.dwt;

import static org.apache.jena.rdf.model.ResourceFactory.createProperty;
import static org.apache.jena.rdf.model.ResourceFactory.createResource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;

import world.data.dwt.consumers.AgentConsumer;
import world.data.dwt.consumers.BaseConsumer;
import world.data.dwt.consumers.DatasetConsumer;
import world.data.dwt.consumers.ProjectConsumer;
import world.data.dwt.consumers.ResourceQueryConsumer;
import world.data.dwt.consumers.ResourceQueryResultFileConsumer;
import world.data.dwt.consumers.ResourceSourceFileConsumer;
import world.data.dwt.processors.RequestProcessor;

/**
 * Defines the vocabulary.
 *
 * @implNote All RDF resources in the DWT template namespace are defined on this class.
 */
public class DWT {

    /**
     * The namespace of the vocabulary.
     */
    public static final String NS = "https://templates.data.world/";

    /**
     * Agent resource.
     */
    public static final Resource Agent = createResource(NS + "Agent");

    /**
     * Dataset resource.
     */
    public static final Resource Dataset = createResource(NS + "Dataset");

    /**
     * Reference Dataset resource.
     */
    public static final Resource ReferenceDataset = createResource(NS + "ReferenceDataset");

    /**
     * Project resource.
     */
    public static final Resource Project = createResource(NS + "Project");

    /**
     * SPARQL query resource.
     */
    public static final Resource SparqlQuery = createResource(NS + "SparqlQuery");

    /**
     * SQL query resource.
     */
    public static final Resource SqlQuery = createResource(NS + "SqlQuery");

    /**
     * Reference Query resource.
     */
    public static final Resource ReferenceQuery = createResource(NS + "ReferenceQuery");

    /**
     * File resource.
     */
    public static final Resource File = createResource(NS + "File");

    /**
     * Source resource.
     */
    public static final Resource Source = createResource(NS + "Source");

    /**
     * Filename property.
     */
    public static final Property filename = createProperty(NS + "filename");

    /**
     * File property.
     */
    public static final Property file = createProperty(NS + "file");

    /**
     * Order property.
     */
    public static final Property order = createProperty(NS + "order");

    /**
     * Owner property.
     */
    public static final Property owner = createProperty(NS + "owner");

    /**
     * Dataset property.
     */
    public static final Property dataset = createProperty(NS + "dataset");

    /**
     * Reference Dataset property.
     */
    public static final Property referenceDataset = createProperty(NS + "referenceDataset");

    /**
     * Path property.
     */
    public static final Property path = createProperty(NS + "path");

    /**
     * Query property.
     */
    public static final Property query = createProperty(NS + "query");

    /**
     * Source Property.
     */
    public static final Property source = createProperty(NS + "source");

    /**
     * Content Property.
     */
    public static final Property content = createProperty(NS + "content");

    /**
     * Linked Dataset Property.
     */
    public static final Property linkedDataset = createProperty(NS + "linkedDataset");

    /**
     * Summary Property.
     */
    public static final Property summary = createProperty(NS + "summary");

    /**
     * Visibility Property.
     */
    public static final Property visibility = createProperty(NS + "visibility");

    /**
     * Auto Sync Interval property.
     */
    public static final Property autoSyncInterval = createProperty(NS + "autoSyncInterval");

    /**
     * Tag Property.
     */
    public static final Property tag = createProperty(NS + "tag");

    /**
     * Builds a new HashMap from each handled template type to its consumer on every call, passing
     * the API root, debug and cleanup flags to all consumers. In the parameter list File is the
     * java.io type, while in typeMap.put(File, ...) it is the Resource field, because Java
     * resolves type names and variable names separately.
     */
    public static Map<Resource, BaseConsumer> initializeTypeMap(boolean debugMode, boolean allowCleanup, File dir,
                                                                boolean preprocess, OkHttpClient client,
                                                                HttpUrl apiUrl) {
        // Created once so that every consumer below shares the same processor and, through it, the
        // same client.
        RequestProcessor requestProcessor = new RequestProcessor(client);
        // Built ahead of the map because both the SPARQL and the SQL query types point to this one
        // instance, so any state it holds is shared between the two languages.
        ResourceQueryConsumer resourceQueryConsumer = new ResourceQueryConsumer(apiUrl, debugMode, allowCleanup, requestProcessor);
        Map<Resource, BaseConsumer> typeMap = new HashMap<>();

        // Agents take neither the working directory nor the preprocess flag, unlike datasets and
        // projects.
        typeMap.put(Agent, new AgentConsumer(apiUrl, debugMode, allowCleanup, requestProcessor));
        // Datasets and projects are the only consumers given the local directory and the
        // preprocess flag.
        typeMap.put(Dataset, new DatasetConsumer(apiUrl, debugMode, dir, preprocess, allowCleanup, requestProcessor));
        typeMap.put(Project, new ProjectConsumer(apiUrl, debugMode, dir, preprocess, allowCleanup, requestProcessor));
        typeMap.put(SparqlQuery, resourceQueryConsumer);
        typeMap.put(SqlQuery, resourceQueryConsumer);
        // The File type is handled by the query result file consumer, and Source by the source
        // file consumer on the next line.
        typeMap.put(File, new ResourceQueryResultFileConsumer(apiUrl, debugMode, allowCleanup, requestProcessor));
        typeMap.put(Source, new ResourceSourceFileConsumer(apiUrl, debugMode, allowCleanup, requestProcessor));
        return typeMap;
    }
}
