/*
 * Stand-in for org.obvavex.bytes.Base64Bytes, which no reachable registry serves: the
 * Base64-decoded form of other bytes, decoded when read.
 */
package org.obvavex.bytes;

import java.util.Base64;

import org.obvavex.Bytes;

public final class Base64Bytes implements Bytes {

    private final Bytes origin;

    public Base64Bytes(final Bytes origin) {
        this.origin = origin;
    }

    @Override
    public byte[] asBytes() {
        return Base64.getDecoder().decode(this.origin.asBytes());
    }
}
