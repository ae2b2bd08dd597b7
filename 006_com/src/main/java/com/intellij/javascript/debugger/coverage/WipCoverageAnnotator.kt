/*
 * Builds the coverage summary text shown for directories and files in JavaScript coverage runs,
 * excluding library directories. A directory label joins a file-count phrase with an optional
 * line-coverage phrase separated by ": ". While sub-coverage is active it only reports whether any
 * line is covered. Any of the helpers can return null to suppress the label.
 */
package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.BaseCoverageAnnotator
import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.SimpleCoverageAnnotator
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class WipCoverageAnnotator(project: Project) : SimpleCoverageAnnotator(project) {
  companion object {
    fun getInstance(project: Project): WipCoverageAnnotator = project.getService(WipCoverageAnnotator::class.java)
  }

  override fun shouldCollectCoverageInsideLibraryDirs(): Boolean = false

  override fun getDirCoverageInformationString(directory: PsiDirectory, currentSuite: CoverageSuitesBundle,
                                               manager: CoverageDataManager): String? {
    val coverageInfo = getDirCoverageInfo(directory, currentSuite) ?: return null
    // In sub-coverage mode counts and percentages are skipped; the label appears only if at least
    // one line is covered.
    if (manager.isSubCoverageActive) {
      return if (coverageInfo.coveredLineCount > 0) JSDebuggerBundle.message("js.coverage.lines.covered") else null
    }

    // Without a file-count phrase, such as when the directory has no files, no label is shown at
    // all.
    val fileString = getFilesCoverageInformationString(coverageInfo) ?: return null
    val builder = StringBuilder()
    builder.append(fileString)
    getLinesCoverageInformationString(coverageInfo)?.let {
      builder.append(": ").append(it)
    }
    return builder.toString()
  }

  override fun getLinesCoverageInformationString(info: BaseCoverageAnnotator.FileCoverageInfo): String? {
    return when {
      // Zero total lines gives null, so the directory label falls back to the file part alone.
      info.totalLineCount == 0 -> null
      info.coveredLineCount == 0 -> JSDebuggerBundle.message("js.coverage.lines.not.covered")
      else -> JSDebuggerBundle.message("js.coverage.lines.covered.percent", calcCoveragePercentage(info))
    }
  }

  override fun getFilesCoverageInformationString(info: BaseCoverageAnnotator.DirCoverageInfo): String? = when {
    info.totalFilesCount == 0 -> null
    // The count is passed in both cases; the two keys only pick singular or plural wording.
    info.totalFilesCount == 1 -> JSDebuggerBundle.message("js.coverage.files.covered.one", info.totalFilesCount)
    else -> JSDebuggerBundle.message("js.coverage.files.covered.many", info.totalFilesCount)
  }
}
