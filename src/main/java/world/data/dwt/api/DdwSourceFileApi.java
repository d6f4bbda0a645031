/*
 * Builds the request that asks the SPARQL proxy for a download URL of query results for one
 * dataset, alongside the dataset file requests it inherits. The proxy root is given separately
 * from the API root.
 */
package world.data.dwt.api;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import world.data.dwt.dto.ResourceIdentifier;
import world.data.dwt.dto.ResourceQueryResultFileDto;
import world.data.dwt.processors.RequestProcessor;

public class DdwSourceFileApi extends DdwFilesApi {

    /**
     * Root of the SPARQL proxy, used in place of the API root for the download URL request.
     */
    private HttpUrl sparqlUrl;

    public DdwSourceFileApi(HttpUrl apiUrl, HttpUrl sparqlUrl, boolean debugMode) {
        super(apiUrl, debugMode);
        this.sparqlUrl = sparqlUrl;
    }

    @Override
    public HttpUrl.Builder getBaseResourcePath() {
        return createApiUrl()
                .addPathSegment("datasets");
    }

    /**
     * POSTs the body to {sparqlUrl}/urls/query_result_download/{owner}/{id}, with the file name
     * query_results, the SPARQL JSON results media type and unsigned=true set as query parameters.
     */
    public Request buildQueryResultDownloadUrl(ResourceQueryResultFileDto dto, JSONObject body) {
        ResourceIdentifier owningResourceDto = dto.getOwningResourceIdentifier();

        return RequestProcessor.request()
                .url(sparqlUrl.newBuilder()
                        .addPathSegment("urls")
                        .addPathSegment("query_result_download")
                        .addPathSegment(owningResourceDto.getOwnerId())
                        .addPathSegment(owningResourceDto.getIdentifier())
                        .addQueryParameter("filename", "query_results")
                        .addQueryParameter("mimetype", "application/sparql-results+json")
                        .addQueryParameter("unsigned", "true")
                        .build()
                )
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                .build();
    }
}
