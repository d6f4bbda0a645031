/*
 * Sends requests synchronously with a bearer token and passes each response to a
 * ResponseProcessor, sleeping and resending when the server answers 429. Each response is closed
 * once processing ends.
 */
package world.data.dwt.processors;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class RequestProcessor {

    /**
     * Read once from the environment when the class loads; if the variable is unset, the header
     * becomes Bearer null.
     */
    public static final String DW_AUTH_TOKEN = System.getenv("DW_AUTH_TOKEN");

    private OkHttpClient client;

    public RequestProcessor(OkHttpClient client) {
        this.client = client;
    }

    public static Request.Builder request() {
        return new Request.Builder()
                .header("Authorization", String.format("Bearer %s", DW_AUTH_TOKEN));
    }

    public void processRequest(Request request, ResponseProcessor processResponse) {
        System.out.println(String.format("%s %s", request.method(), request.url()));
        try (Response response = client.newCall(request).execute()) {
            // The retry runs inside this try block, so this response stays open until the retry
            // and its processing finish.
            if (!response.isSuccessful() && response.code() == 429) {
                handleRatelimitedRequest(request, processResponse, response);
            } else {
                processResponse.process(response);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void handleRatelimitedRequest(Request request, ResponseProcessor processResponse, Response response) {
        final String retryAfterSeconds = response.header("Retry-After");
        // The header value is in seconds: Retry-After 3 waits 3000 ms; without the header the wait
        // is 4000 ms.
        final long retryAfterMilliSecs = StringUtils.isNotEmpty(retryAfterSeconds) ? Long.parseLong(retryAfterSeconds)*1000 : 4000;

        try {
            Thread.sleep(retryAfterMilliSecs);
            processRequest(request, processResponse);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
