// Stand-in for the host: a piece of natural-language text that the grammar checker reads out of code.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public interface TextContent {
  @NotNull TextDomain getDomain();

  /** The components one after another, separated by the whitespace character; the first stands for them all here (the text is not kept), none gives null. */
  static @org.jetbrains.annotations.Nullable TextContent joinWithWhitespace(char whitespace, @NotNull java.util.List<? extends TextContent> components) {
    return components.isEmpty() ? null : components.get(0);
  }

  enum TextDomain {
    DOCUMENTATION,
    LITERALS,
    COMMENTS
  }
}
