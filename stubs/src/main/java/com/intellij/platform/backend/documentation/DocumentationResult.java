// Stand-in for the host: what computing documentation gives (here only the content).
package com.intellij.platform.backend.documentation;

import org.jetbrains.annotations.NotNull;

public interface DocumentationResult {
  @NotNull DocumentationContent getContent();

  static @NotNull DocumentationResult documentation(@NotNull DocumentationContent content) {
    return () -> content;
  }
}
