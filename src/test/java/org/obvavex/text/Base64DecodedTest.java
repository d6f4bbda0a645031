/*
 * Checks that Base64Decoded turns a Base64 string into its decoded text.
 */
package org.obvavex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Base64DecodedTest {

    @Test
    void decodesBase64Text() throws Exception {
        assertEquals("hello", new Base64Decoded("aGVsbG8=").asString());
    }
}
