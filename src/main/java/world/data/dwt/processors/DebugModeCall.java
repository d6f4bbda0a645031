/*
 * Stands in for a real HTTP call: execute prints the request URL and returns a fixed 200 response
 * with a small JSON body, without any network access.
 */
package world.data.dwt.processors;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Timeout;

import org.jetbrains.annotations.NotNull;

class DebugModeCall implements Call {

    private Request request;

    public DebugModeCall(Request request) {
        this.request = request;
    }

    @Override
    public void cancel() {

    }

    @NotNull
    @Override
    public Call clone() {
        // Copies are not supported, so code that clones this call fails here.
        throw new UnsupportedOperationException();
    }

    /**
     * Asynchronous use never reaches the callback, so only execute produces a response.
     */
    @Override
    public void enqueue(@NotNull Callback responseCallback) {
        // do nothing
    }

    @NotNull
    @Override
    public Response execute() throws IOException {
        System.out.println(String.format("mocking %s", request.url()));
        final String body = "{ " +
                "id: \"abc\", " +
                "message: \"this is the response body\", " +
                "url: \"https://data.world/s/abc123\" " +
                "}";
        // The response carries a fixed request of its own rather than the one passed in; request()
        // still returns the original.
        return new Response.Builder()
                .code(200)
                .message("fake response")
                .protocol(Protocol.HTTP_1_1)
                .request(new Request.Builder()
                        .url("https://data.world")
                        .build())
                .body(ResponseBody.create(body, MediaType.get("application/json")))
                .build();
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isExecuted() {
        // Always false, even after execute, because the call keeps no state.
        return false;
    }

    @NotNull
    @Override
    public Request request() {
        return request;
    }

    @NotNull
    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }
}
