/*
 * Callback given the still-open response of a request that RequestProcessor executed.
 */
package world.data.dwt.processors;

import java.io.IOException;

import okhttp3.Response;

public interface ResponseProcessor {

    void process(Response response) throws IOException;
}
