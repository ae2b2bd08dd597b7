// Stand-in for the host: the HTML of a documentation page.
package com.intellij.platform.backend.documentation;

import org.jetbrains.annotations.NotNull;

public interface DocumentationContent {
  @NotNull String getHtml();

  static @NotNull DocumentationContent content(@NotNull String html) {
    return () -> html;
  }
}
