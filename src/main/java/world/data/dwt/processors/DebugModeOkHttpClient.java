/*
 * An OkHttpClient whose newCall returns DebugModeCall, so a RequestProcessor given this client
 * logs each request and gets a canned reply instead of sending it. The other overrides only
 * delegate to OkHttpClient.
 */
package world.data.dwt.processors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jetbrains.annotations.NotNull;

public class DebugModeOkHttpClient extends OkHttpClient {
    public DebugModeOkHttpClient(@NotNull Builder builder) {
        super(builder);
    }

    public DebugModeOkHttpClient() {
        super();
    }

    @NotNull
    @Override
    public Object clone() {
        return super.clone();
    }

    @NotNull
    @Override
    public Builder newBuilder() {
        // The returned builder is a normal OkHttpClient.Builder, so clients built from it send
        // real requests.
        return super.newBuilder();
    }

    @NotNull
    @Override
    public Call newCall(@NotNull Request request) {
        return new DebugModeCall(request);
    }

    @NotNull
    @Override
    public WebSocket newWebSocket(@NotNull Request request, @NotNull WebSocketListener listener) {
        return super.newWebSocket(request, listener);
    }
}
