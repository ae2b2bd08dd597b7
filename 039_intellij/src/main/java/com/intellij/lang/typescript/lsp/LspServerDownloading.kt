/*
 * Finds an already installed language-server package on disk and arranges for it to be downloaded
 * when it is absent. The public entry point hands the package to a project service. The private
 * task path runs a cancelable background task that installs the package through the external
 * definitions registry on the application executor. It waits a bounded time, then passes either
 * the installed file or the wrapped failure to handleDownloadResult.
 */
package com.intellij.lang.typescript.lsp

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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.io.path.Path
import kotlin.io.path.isDirectory

/**
 * Returns FS path of the LSP server executable if it's already loaded into FS, `null` otherwise
 */
fun getLspServerExecutablePath(
  packageName: TypeScriptPackageName,
  relativeScriptPath: String,
): String? {
  // Returns null when the registry has no typings path for the package; a path that exists but is
  // not a directory also gives null.
  val path = TypeScriptExternalDefinitionsRegistry.getExactModuleTypingsPath(packageName) ?: return null
  if (!Path(path).isDirectory()) return null
  // The relative path is appended with no separator added, so it must begin with one;
  // "/bin/server.js" becomes "\bin\server.js" on Windows.
  return path + FileUtil.toSystemDependentName(relativeScriptPath)
}

/**
 * Schedules the download of the LSP server.
 */
fun scheduleLspServerDownloading(
  project: Project,
  npmPackage: TypeScriptPackageName,
) {
  project.service<LspDownloadService>().scheduleDownload(npmPackage)
}

private fun scheduleLspServerDownloadingTask(
  project: Project,
  npmPackage: TypeScriptPackageName,
) {
  return object : Task.Backgroundable(project, JavaScriptBundle.message("npm.downloading_package", npmPackage.name), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
    override fun run(indicator: ProgressIndicator) {
      // Set to indeterminate because the install reports no completed fraction.
      indicator.isIndeterminate = true
      // The task's run returns right after starting the download; the result is handled
      // asynchronously, not inside the task.
      downloadLspServer(project, indicator, npmPackage)
        .handleAsync { typeDefn, error -> handleDownloadResult(project, typeDefn, error) }
    }
  }.queue()
}

private fun downloadLspServer(
  project: Project,
  indicator: ProgressIndicator,
  npmPackage: TypeScriptPackageName,
): CompletableFuture<VirtualFile> {
  return CompletableFuture.supplyAsync(
    {
      val definitionsRegistry = TypeScriptExternalDefinitionsRegistry.getInstance()

      val installProgress = SensitiveProgressWrapper(indicator)

      val future = definitionsRegistry.installPackage(
        npmPackage,
        project,
        installProgress
      )

      try {
        // Blocks for at most two minutes. Each failure is rethrown as a RuntimeException with a
        // localized message, which completes the returned future exceptionally so the handler
        // receives it as its error.
        return@supplyAsync future.get(2, TimeUnit.MINUTES)
      }
      catch (e: InterruptedException) {
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
      catch (e: ExecutionException) {
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
      catch (e: TimeoutException) {
        // On timeout the install may still be running, so the progress wrapper passed to it is
        // canceled before rethrowing.
        installProgress.cancel()
        throw RuntimeException(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), e)
      }
    },
    AppExecutorUtil.getAppExecutorService()
  )
}
