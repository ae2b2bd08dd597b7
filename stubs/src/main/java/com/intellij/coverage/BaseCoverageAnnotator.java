// Stand-in for the host: the base of coverage annotators, with the per-file and per-directory line and file counts they show; for the callers' annotators.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class BaseCoverageAnnotator {
  private final Project myProject;

  protected BaseCoverageAnnotator(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public static class FileCoverageInfo {
    public int coveredLineCount;
    public int totalLineCount;
  }

  public static class DirCoverageInfo extends FileCoverageInfo {
    public int coveredFilesCount;
    public int totalFilesCount;
  }
}
