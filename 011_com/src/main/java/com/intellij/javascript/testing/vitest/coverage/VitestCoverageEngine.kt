/*
 * Plugs Vitest into the IDE coverage framework: it claims Vitest run configurations, including
 * wrapped ones, and builds VitestCoverageSuite instances from runner output. Covered sources are
 * identified by absolute file path, which getQName reports and findRootDir reads back from
 * coverage data, so the two must stay in step. Per-test coverage, untouched-file inclusion, test
 * lookup and recompile-and-rerun are all declined. The coverage view tree is rooted at the
 * directory findRootDir returns.
 */
package com.intellij.javascript.testing.vitest.coverage

import com.intellij.coverage.CoverageAnnotator
import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageFileProvider
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.view.CoverageListRootNode
import com.intellij.coverage.view.CoverageViewExtension
import com.intellij.coverage.view.CoverageViewManager
import com.intellij.coverage.view.DirectoryCoverageViewExtension
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.javascript.testing.vitest.VitestRunConfiguration
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.File
import java.util.Date

class VitestCoverageEngine : CoverageEngine() {

  override fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean {
    // Unwrapping first lets a Vitest configuration nested inside a wrapping run profile still be
    // matched.
    return WrappingRunConfiguration.unwrapRunProfile(configuration) is VitestRunConfiguration
  }

  override fun canHavePerTestCoverage(configuration: RunConfigurationBase<*>): Boolean {
    return false
  }

  override fun createCoverageEnabledConfiguration(configuration: RunConfigurationBase<*>): CoverageEnabledConfiguration {
    return VitestCoverageEnabledConfiguration(configuration)
  }

  override fun createCoverageSuite(
    covRunner: CoverageRunner,
    name: String,
    coverageDataFileProvider: CoverageFileProvider,
    filters: Array<out String?>?,
    lastCoverageTimeStamp: Long,
    suiteToMerge: String?,
    coverageByTestEnabled: Boolean,
    tracingEnabled: Boolean,
    trackTestFolders: Boolean,
    project: Project,
  ): CoverageSuite {
    return VitestCoverageSuite(
      covRunner,
      name,
      coverageDataFileProvider,
      lastCoverageTimeStamp,
      coverageByTestEnabled,
      tracingEnabled,
      trackTestFolders,
      project,
      this
    )
  }

  override fun createCoverageSuite(
    covRunner: CoverageRunner,
    name: String,
    coverageDataFileProvider: CoverageFileProvider,
    config: CoverageEnabledConfiguration,
  ): CoverageSuite? {
    // A configuration created by another engine gets null instead of a suite.
    if (config !is VitestCoverageEnabledConfiguration) {
      return null
    }
    val project = config.configuration.project
    // Positionally, these are: no filters, the current time as the coverage timestamp, no suite to
    // merge, per-test coverage and tracing off, and test folders tracked. The filters and
    // suite-to-merge values are not forwarded to VitestCoverageSuite at all.
    return createCoverageSuite(covRunner, name, coverageDataFileProvider,
                               null,
                               Date().time,
                               null,
                               false, false, true,
                               project)
  }

  override fun createEmptyCoverageSuite(coverageRunner: CoverageRunner): CoverageSuite {
    return VitestCoverageSuite(this)
  }

  override fun getCoverageAnnotator(project: Project): CoverageAnnotator {
    return project.service<VitestCoverageAnnotator>()
  }

  override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean {
    return psiFile is JSFile
  }

  /**
   * No filtering is applied, so every file passes regardless of the bundle.
   */
  override fun acceptedByFilters(psiFile: PsiFile, suite: CoverageSuitesBundle): Boolean {
    return true
  }

  override fun recompileProjectAndRerunAction(
    module: Module,
    suite: CoverageSuitesBundle,
    chooseSuiteAction: Runnable,
  ): Boolean {
    return false
  }

  override fun getQualifiedName(outputFile: File, sourceFile: PsiFile): String? {
    // The absolute virtual-file path serves as the qualified name, and a file with no virtual file
    // yields null.
    return sourceFile.getQName()
  }

  override fun getQualifiedNames(sourceFile: PsiFile): Set<String> {
    // setOfNotNull turns a null path into an empty set instead of a set holding null.
    return setOfNotNull(sourceFile.getQName())
  }

  override fun includeUntouchedFileInCoverage(
    qualifiedName: String,
    outputFile: File,
    sourceFile: PsiFile,
    suite: CoverageSuitesBundle,
  ): Boolean {
    return false
  }

  override fun collectSrcLinesForUntouchedFile(classFile: File, suite: CoverageSuitesBundle): MutableList<Int>? {
    return null
  }

  override fun findTestsByNames(testNames: Array<out String?>, project: Project): List<PsiElement> {
    return emptyList()
  }

  override fun getTestMethodName(element: PsiElement, testProxy: AbstractTestProxy): String? {
    return null
  }

  override fun getPresentableText(): String {
    return JavaScriptBundle.message("vitest.coverage.presentable.text")
  }

  override fun coverageProjectViewStatisticsApplicableTo(fileOrDir: VirtualFile): Boolean {
    // Only plain files get project-view coverage statistics, and directories are excluded.
    return !fileOrDir.isDirectory
  }

  override fun createCoverageViewExtension(
    project: Project,
    suiteBundle: CoverageSuitesBundle,
    stateBean: CoverageViewManager.StateBean,
  ): CoverageViewExtension {
    return object : DirectoryCoverageViewExtension(project, getCoverageAnnotator(project), suiteBundle, stateBean) {
      override fun createRootNode(): AbstractTreeNode<*> {
        // The directory lookup and file-index queries below run under the read lock, which this
        // read action provides.
        return ReadAction.compute<CoverageListRootNode, RuntimeException> {
          // When no covered file resolves to a content root, the guessed project directory is
          // used, and both it and its PsiDirectory are asserted non-null.
          val rootDir = findRootDir(project, suiteBundle)
            ?: ProjectUtil.guessProjectDir(myProject)!!
          CoverageListRootNode(myProject,
                               PsiManager.getInstance(myProject).findDirectory(rootDir)!!,
                               mySuitesBundle, myStateBean)
        }
      }
    }
  }

  companion object {
    private fun PsiFile.getQName(): String? {
      return this.virtualFile?.path
    }

    // Content root of the first valid covered file
    internal fun findRootDir(project: Project, suitesBundle: CoverageSuitesBundle): VirtualFile? {
      val coverageDataManager = CoverageDataManager.getInstance(project)
      // Suites are scanned in bundle order and the first hit wins, so with several suites the root
      // comes from the earliest one whose data resolves.
      for (suite in suitesBundle.suites) {
        val data = suite.getCoverageData(coverageDataManager)
        if (data != null) {
          // Keys of the coverage classes map are treated as file-system paths, matching the
          // path-based names produced by getQName.
          for (path in data.classes.keys) {
            // The false argument skips a VFS refresh, so a path not yet known to the VFS yields
            // null and is passed over.
            val file = VfsUtil.findFileByIoFile(File(path), false)
            if (file != null && file.isValid) {
              val root = ProjectFileIndex.getInstance(project).getContentRootForFile(file)
              // A file outside every content root, or one whose root is invalid or not a
              // directory, is skipped and the search continues.
              if (root != null && root.isDirectory && root.isValid) return root
            }
          }
        }
      }
      // This is reached when no suite has data or no path maps to a valid content root, for
      // example with an empty bundle.
      return null
    }
  }

}
