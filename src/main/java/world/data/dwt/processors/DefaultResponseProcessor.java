/*
 * Shared response handler that logs the status line and, for non-2xx replies, turns the JSON error
 * body into an exception.
 */
package world.data.dwt.processors;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

public final class DefaultResponseProcessor implements ResponseProcessor {

    public static final DefaultResponseProcessor INSTANCE = new DefaultResponseProcessor();

    private DefaultResponseProcessor() {}

    @Override
    public void process(Response response) throws IOException {
        System.out.println(String.format("%s %s", response.code(), response.message()));

        if (!response.isSuccessful()) {
            final JSONObject body = new JSONObject(response.body().string());
            // optString with a null default gives null when the key is missing, which selects the
            // generic text; a body that is not JSON makes the JSONObject constructor throw
            // instead.
            final String message = body.optString("message", null);
            throw new RuntimeException(message != null ? message : "There was a problem completing the above request.");
        }
    }
}
