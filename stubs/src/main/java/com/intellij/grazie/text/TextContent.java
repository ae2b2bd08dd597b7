// Stand-in for the host: a piece of natural-language text that the grammar checker reads out of code.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public interface TextContent {
  @NotNull TextDomain getDomain();

  enum TextDomain {
    DOCUMENTATION,
    LITERALS
  }
}
