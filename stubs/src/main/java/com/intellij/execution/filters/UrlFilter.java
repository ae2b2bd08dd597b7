// Stand-in for the host: the console filter that turns web addresses in the output into links (no link is made here).
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UrlFilter implements Filter {
  public UrlFilter(@Nullable Project project) {
  }

  @Override
  public @Nullable Result applyFilter(@NotNull String line, int entireLength) {
    return null;
  }
}
