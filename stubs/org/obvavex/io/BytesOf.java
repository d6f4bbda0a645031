/*
 * Stand-in for org.obvavex.io.BytesOf, which no reachable registry serves: the UTF-8 bytes of a
 * text.
 */
package org.obvavex.io;

import java.nio.charset.StandardCharsets;

import org.obvavex.Bytes;
import org.obvavex.Text;

public final class BytesOf implements Bytes {

    private final Text text;

    public BytesOf(final Text text) {
        this.text = text;
    }

    @Override
    public byte[] asBytes() {
        return this.text.asString().getBytes(StandardCharsets.UTF_8);
    }
}
