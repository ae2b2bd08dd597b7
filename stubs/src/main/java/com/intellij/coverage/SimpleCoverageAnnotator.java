// Stand-in for the host: a coverage annotator that sums line counts per file and per directory and words them; for the callers' annotators.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimpleCoverageAnnotator extends BaseCoverageAnnotator {
  protected SimpleCoverageAnnotator(@NotNull Project project) {
    super(project);
  }

  /** Whether files under library folders are counted too. */
  protected boolean shouldCollectCoverageInsideLibraryDirs() {
    return true;
  }

  /** The counts of a directory in the suite's data (no coverage data is collected here: none). */
  protected @Nullable DirCoverageInfo getDirCoverageInfo(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite) {
    return null;
  }

  public @Nullable String getDirCoverageInformationString(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite,
                                                          @NotNull CoverageDataManager manager) {
    DirCoverageInfo info = getDirCoverageInfo(directory, currentSuite);
    return info == null ? null : getFilesCoverageInformationString(info);
  }

  public @Nullable String getLinesCoverageInformationString(@NotNull FileCoverageInfo info) {
    return info.totalLineCount == 0 ? null : calcCoveragePercentage(info) + "% lines covered";
  }

  public @Nullable String getFilesCoverageInformationString(@NotNull DirCoverageInfo info) {
    return info.totalFilesCount == 0 ? null : info.coveredFilesCount + " of " + info.totalFilesCount + " files covered";
  }

  /** The covered share of the lines, in whole percent (rounded down). */
  protected static int calcCoveragePercentage(@NotNull FileCoverageInfo info) {
    return (int)((double)info.coveredLineCount * 100 / info.totalLineCount);
  }
}
