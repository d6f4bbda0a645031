/*
 * Static helpers shared by the consumers and API builders: URL roots read from environment
 * variables, JSON payloads that point data.world files at query results, and readers that pull
 * literals and subjects out of a Jena template model. String values read from the model are run
 * through Mustache with a caller-supplied context, so placeholders in the template are filled
 * before use. The file update payloads embed the bearer token from RequestProcessor, and the query
 * id parser expects URLs built on the same queries base.
 */
package world.data.dwt;

import com.github.piotrkot.mustache.Mustache;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.json.JSONArray;
import org.json.JSONObject;

import world.data.dwt.processors.RequestProcessor;

public class DwtUtils {

    /**
     * Read once when the class loads; it is used as a bare host name, so it must hold no scheme or
     * path.
     */
    private static final String API_URL = System.getenv("DW_API_URL");

    /**
     * Falls back to the public download host when DW_SPARQL_PROXY_URL is not set.
     */
    public static final String SPARQL_PROXY_URL = System.getenv("DW_SPARQL_PROXY_URL") != null ? System.getenv("DW_SPARQL_PROXY_URL") : "https://download.data.world";

    public static final Pattern QUERY_API_URL = Pattern.compile(String.format("https://%s/v0/queries/([^/]+)/results", API_URL));


    /**
     * Private so the class is used only through its static members.
     */
    private DwtUtils() {

    }

    public static HttpUrl createApiUrl() {
        return new HttpUrl.Builder()
                .scheme("https")
                .host(API_URL)
                .addPathSegment("v0")
                .build();
    }

    /**
     * Skips the base plus one character for the slash and stops before /results, so base B and url
     * B/abc/results give abc. The url must start with the base and contain /results, otherwise
     * indexOf yields -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String parseQueryIdFromSourceUrl(String url, String baseQueriesApiUrl) {
        return url.substring(baseQueriesApiUrl.length() + 1, url.indexOf("/results"));
    }

    /**
     * Returns a one-element array describing a file named fileName whose source is
     * BASE/queryId/results, fetched with the bearer token.
     */
    public static JSONArray buildQueryResultFileUpdateArray(String fileName, String queryId, HttpUrl baseQueriesApiUrl) {

        HttpUrl.Builder queriesUrl = baseQueriesApiUrl.newBuilder()
                .addPathSegment(queryId)
                .addPathSegment("results");

        return new JSONArray(Collections.singleton(

                new JSONObject()
                        .put("name", fileName)
                        .put("source", new JSONObject()
                                .put("url", queriesUrl)
                                .put("authorization", new JSONObject()
                                        .put("type", "Bearer")
                                        .put("credentials", RequestProcessor.DW_AUTH_TOKEN)
                                )
                        )
        ));
    }

    /**
     * Same shape as the query id variant but takes the full source URL, fixes the media type to
     * SPARQL JSON results, locks it and requests the source with GET.
     */
    public static JSONArray buildQueryResultFileUpdateArrayWithUrl(String fileName, HttpUrl url) {

        return new JSONArray(Collections.singleton(

                new JSONObject()
                    .put("name", fileName)
                    .put("mediaType", "application/sparql-results+json")
                    .put("mediaTypeLocked", true)
                    .put("source", new JSONObject()
                            .put("url", url)
                            .put("method", "GET")
                            .put("authorization", new JSONObject()
                                    .put("type", "Bearer")
                                    .put("credentials", RequestProcessor.DW_AUTH_TOKEN)
                            )
                    )
        ));
    }

    /**
     * Fixed fields mark a SPARQL query and ask for a shortened URL; only the query id and proxy
     * base vary.
     */
    public static JSONObject buildQueryResultDownloadPayload(String queryId, String sparqlProxyBaseUrl) {
        return new JSONObject()
                .put("queryId", queryId)
                .put("shorten", true)
                .put("sparqlProxyBaseUrl", sparqlProxyBaseUrl)
                .put("type", "SPARQL");
    }

    /**
     * Retrieves the value of a string property, replacing any mustache templates in the value with data from the
     * context
     *
     * @param resource The resource to read the property value from
     * @param property The property to read
     * @param context  The data for mustache template substitution
     * @return the value, or null if this property does not exist
     */
    public static String stringValue(final Resource resource, final Property property,
                                     final Map<CharSequence, Object> context) {
        // Picks a single statement when several exist; the object must be a literal.
        final Statement statement = resource.getProperty(property);

        return statement == null ?
                null :
                new Mustache(statement.getObject().asLiteral().getString()).supply(context);
    }

    /**
     * Renders every value of the property through Mustache in the order Jena lists them; an empty
     * list when the property is absent.
     */
    public static List<String> getStringList(final Resource resource,
                                             final Property property,
                                             final Map<CharSequence, Object> context) {
        List<Statement> statements = resource.listProperties(property).toList();

        return statements.stream()
                .map(statement -> statement == null ? null :
                        new Mustache(statement.getObject().asLiteral().getString()).supply(context)).collect(Collectors.toList());
    }

    /**
     * Keeps only the base resources whose filterPredicate literal equals filter exactly, case
     * included.
     */
    public static List<Resource> loadFilteredResourcesFromTemplate(final Model templateModel, final Property basePredicate,
                                                                   final Resource baseResource, final Property filterPredicate,
                                                                   final String filter) {
        final List<Resource> baseResources = loadBaseResources(templateModel, basePredicate, baseResource);
        return baseResources.stream().filter(resource -> {
            Statement statement = resource.getProperty(filterPredicate);
            // Resources lacking the filter property are dropped rather than failing.
            return statement == null ? false :
                    statement.getObject().asLiteral().getString().equals(filter);
        }).collect(Collectors.toList());
    }

    /**
     * Collects the subject of each statement with the given predicate and object, for example
     * every node typed as a given DWT class.
     */
    public static List<Resource> loadBaseResources(final Model templateModel,
                                                   final Property baseProperty,
                                                   final Resource baseType) {
        return templateModel
                .listStatements(null, baseProperty, baseType)
                .toList().stream()
                .map(Statement::getSubject)
                .collect(Collectors.toList());
    }

    /**
     * URLEncoder uses form encoding, turning spaces into plus signs; a literal plus is already %2B
     * by then, so the replace touches only spaces: a b+c becomes a+b%2Bc, then a%20b%2Bc.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20");
        } catch (Exception ex) {
            // The checked encoding exception is wrapped, though UTF-8 is always supported.
            throw new RuntimeException(ex);
        }
    }
}
