/*
 * Finds and installs npm language-server packages for TypeScript. The path lookup resolves a
 * script inside the package's typings directory. Installation runs as a cancellable background
 * task. That task hands the work to a pooled executor, waits a bounded time on the registry's
 * install future, and then restarts code analysis.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.concurrency.SensitiveProgressWrapper
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.library.typings.TypeScriptExternalDefinitionsRegistry
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.isDirectory
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Returns null when the registry has no exact typings path for the package, or when that path is
 * not a directory. Otherwise the relative script path, converted to platform separators, is
 * appended directly to the directory path.
 */
internal fun getLspServerExecutablePath(packageName: TypeScriptPackageName, relativeScriptPath: String): String? {
  val path = TypeScriptExternalDefinitionsRegistry.getExactModuleTypingsPath(packageName) ?: return null
  return if (Paths.get(path).isDirectory()) path + FileUtil.toSystemDependentName(relativeScriptPath) else null
}

internal fun scheduleLspServerDownloading(project: Project,
                                          npmPackage: TypeScriptPackageName) {
  project.service<LspDownloadService>().scheduleDownload(npmPackage)
}

internal fun scheduleLspServerDownloadingTask(project: Project,
                                              npmPackage: TypeScriptPackageName) {
  // The task can be cancelled and always runs in the background; queue() hands it to the progress
  // manager instead of running it here.
  object : Task.Backgroundable(project,
                               JavaScriptBundle.message("npm.downloading_package", npmPackage.name),
                               true,
                               PerformInBackgroundOption.ALWAYS_BACKGROUND) {
    override fun run(indicator: ProgressIndicator) {
      indicator.isIndeterminate = true
      // The callback ignores both the result and the exception, so analysis restarts after success
      // and failure alike.
      downloadLspServer(project, indicator, npmPackage)
        .handleAsync { _, _ ->
          // Re-run highlighting so the newly installed server is picked up
          if (!project.isDisposed) {
            DaemonCodeAnalyzer.getInstance(project).restart()
          }
        }
    }
  }.queue()
}

private fun downloadLspServer(project: Project,
                              indicator: ProgressIndicator,
                              npmPackage: TypeScriptPackageName): CompletableFuture<VirtualFile> {
  // The blocking wait runs on the shared application pool. Each caught failure is rethrown as a
  // RuntimeException with a localized message, so the returned future completes exceptionally.
  return CompletableFuture.supplyAsync(
    {
      val definitionsRegistry = TypeScriptExternalDefinitionsRegistry.getInstance()
      val installProgress = SensitiveProgressWrapper(indicator)
      val future = definitionsRegistry.installPackage(npmPackage, project, installProgress)

      try {
        // Waits at most two minutes; the file returned by get becomes the future's value.
        future.get(2, TimeUnit.MINUTES)
      }
      catch (e: InterruptedException) {
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
      catch (e: ExecutionException) {
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
      catch (e: TimeoutException) {
        // The wrapper handed to installPackage is cancelled before the error is thrown.
        installProgress.cancel()
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
    }, AppExecutorUtil.getAppExecutorService())
}
