/*
 * Checks that RequestProcessor retries an HTTP 429 reply after the Retry-After delay and passes
 * only the final reply to the handler.
 */
package world.data.dwt.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

class RequestProcessorTest {

    @Test
    void retriesARateLimitedRequestAfterTheGivenSeconds() {
        List<Long> calls = new ArrayList<>();
        // The interceptor answers every call itself, with no network: 429 with Retry-After 1 on
        // the first call and 200 after that, recording when each call arrived.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            calls.add(System.nanoTime());
            Response.Builder response = new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .body(ResponseBody.create("{}", MediaType.get("application/json")));
            return calls.size() == 1
                    ? response.code(429).message("Too Many Requests").header("Retry-After", "1").build()
                    : response.code(200).message("OK").build();
        }).build();
        List<Integer> seen = new ArrayList<>();

        new RequestProcessor(client).processRequest(RequestProcessor.request().url("https://localhost/v0/users/acme").build(),
                response -> seen.add(response.code()));

        assertEquals(List.of(200), seen);
        assertEquals(2, calls.size());
        // 1_000_000_000 ns is the one second given by Retry-After; nanoTime is suited to measuring
        // elapsed time.
        assertTrue(calls.get(1) - calls.get(0) >= 1_000_000_000L);
    }
}
