/*
 * Stand-in for org.obvavex.text.TextOf, which no reachable registry serves: a text made from a
 * string or from UTF-8 bytes.
 */
package org.obvavex.text;

import java.nio.charset.StandardCharsets;

import org.obvavex.Bytes;
import org.obvavex.Text;

public final class TextOf implements Text {

    private final Bytes bytes;

    public TextOf(final String input) {
        this(() -> input.getBytes(StandardCharsets.UTF_8));
    }

    public TextOf(final Bytes bytes) {
        this.bytes = bytes;
    }

    @Override
    public String asString() {
        return new String(this.bytes.asBytes(), StandardCharsets.UTF_8);
    }
}
