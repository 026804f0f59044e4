/*
 * What a text node gives when its characters are copied. EMPTY, the default, gives the
 * characters as they are.
 */
package dev.oneo.nsgo;

class TextCopy {
  static final TextCopy EMPTY = new TextCopy();

  /** The text to copy for the UTF-16 range [from, to) of content. */
  String text(CharSequence content, int from, int to) {
    return content.subSequence(from, to).toString();
  }
}
