package org.obvavex.text;

import org.cactoos.Text;
import org.cactoos.bytes.Base64Bytes;
import org.cactoos.io.BytesOf;
import org.cactoos.text.TextEnvelope;
import org.cactoos.text.TextOf;

/**
 * Base64 decoded text.
 */
public final class Base64Decoded extends TextEnvelope {

  /**
   * Ctor.
   * @param input Text
   */
  public Base64Decoded(final String input) {
    this(new TextOf(input));
  }

  /**
   * Ctor.
   * @param origin Text
   */
  public Base64Decoded(final Text origin) {
    // The Text is read as bytes, Base64-decoded, and the result turned back into text, so
    // malformed input only fails when the text is read.
    super(new TextOf(new Base64Bytes(new BytesOf(origin))));
  }
}
