/*
 * Stand-in for org.obvavex.text.TextEnvelope, which no reachable registry serves: a text that
 * hands every call on to the text it wraps.
 */
package org.obvavex.text;

import org.obvavex.Text;

public abstract class TextEnvelope implements Text {

    private final Text origin;

    protected TextEnvelope(final Text origin) {
        this.origin = origin;
    }

    @Override
    public final String asString() {
        return this.origin.asString();
    }
}
