// Stand-in for the host: a character of a regular expression, as written or escaped.
package org.intellij.lang.regexp.psi;

import org.jetbrains.annotations.NotNull;

public interface RegExpChar extends RegExpElement {
  /** The character's text with the escapes of the host literal undone. */
  @NotNull String getUnescapedText();
}
