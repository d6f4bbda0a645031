/*
 * Stand-in for the text type of the org.obvavex library, which no reachable registry serves;
 * only what org.obvavex.text.Base64Decoded calls is here.
 */
package org.obvavex;

public interface Text {

    String asString();
}
