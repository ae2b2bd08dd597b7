// Stand-in for the host: the files indexed beside the project's content (none here).
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class AdditionalIndexableFileSet {
  public AdditionalIndexableFileSet(@NotNull Project project) {
  }
}
