/*
 * Locates, schedules and performs installation of LSP server packages through the external
 * definitions registry. scheduleLspServerDownloading hands the downloader to the project's
 * LspDownloadService, which, when permitted, calls scheduleLspServerDownloadingTask; that
 * background task restarts the service at once if the executable is already found, and otherwise
 * installs the package through downloadLspServerSync before restarting.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.library.typings.TypeScriptExternalDefinitionsRegistry
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.lang.javascript.library.typings.TypingsNotReadyException
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory

/**
 * Logs under the LspDownloadService category, and LspDownloadService.kt writes to this same
 * logger.
 */
internal val log: Logger = logger<LspDownloadService>()

/**
 * Returns the path of the server script inside the installed package,
 * or null if the package is not installed or is still being installed.
 */
fun getLspServerExecutablePath(packageName: TypeScriptPackageName, relativeScriptPath: String, project: Project): @NlsSafe String? {
  // Blocks on the suspending registry lookup; a package that is still installing, or whose typings
  // are not ready, gives null.
  val installDirectoryPath = runBlockingMaybeCancellable {
    try {
      TypeScriptExternalDefinitionsRegistry.getExactModuleTypingsPath(packageName = packageName, project = project)
        .takeUnless { TypeScriptExternalDefinitionsRegistry.getInstance().areExternalDefinitionsInstalling(packageName) }
    }
    catch (e: TypingsNotReadyException) {
      log.info("Package is not ready: ${e.message}")
      null
    }
  } ?: return null

  val installDirectory = Paths.get(installDirectoryPath)

  if (!installDirectory.isDirectory()) {
    return null
  }

  log.debug("Found typings: $installDirectoryPath")
  // No separator is inserted, so relativeScriptPath must start with one: an install directory
  // /opt/pkg and script /bin/server.js give /opt/pkg/bin/server.js, with only the relative part
  // converted to the current system's separators.
  return installDirectoryPath + FileUtil.toSystemDependentName(relativeScriptPath)
}

@Deprecated(message = "Use getLspServerExecutablePath(TypeScriptPackageName, String, Project) instead")
fun getLspServerExecutablePath(packageName: TypeScriptPackageName, relativeScriptPath: String): @NlsSafe String? {
  // Unlike the newer overload, this lookup takes no project and does not check whether the package
  // is still installing.
  val installDirectoryPath = TypeScriptExternalDefinitionsRegistry.getExactModuleTypingsPath(packageName) ?: return null
  val installDirectory = Paths.get(installDirectoryPath)

  if (!installDirectory.isDirectory()) {
    return null
  }

  return installDirectoryPath + FileUtil.toSystemDependentName(relativeScriptPath)
}

fun scheduleLspServerDownloading(project: Project, downloader: JSServiceDownloader) {
  project.service<LspDownloadService>()
    .scheduleDownload(downloader)
}

internal fun scheduleLspServerDownloadingTask(
  project: Project,
  downloader: JSServiceDownloader,
  onDownloadFinished: () -> Unit,
) {
  val packageName = downloader.getPackageDescriptor().getServerPackage()
  // The task can be cancelled by the user and always runs in the background.
  object : Task.Backgroundable(project, JavaScriptBundle.message("npm.downloading_package", packageName.name), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
    override fun run(indicator: ProgressIndicator) {
      val executablePath = downloader.getExecutable(project)
      if (executablePath != null) {
        log.info("Package is ready, skipping download")
        downloader.restartService(project)
        return
      }

      indicator.isIndeterminate = true
      // A null path means the install failed or timed out, so the service is not restarted.
      val installedPath = downloadLspServerSync(project, indicator, packageName)
      if (installedPath != null) {
        downloader.restartService(project)
      }
    }

    override fun onFinished() {
      // Runs after run completes, is cancelled or throws, so the onDownloadFinished callback is
      // called in every outcome.
      onDownloadFinished()
    }
  }.queue()
}

/**
 * A helper function to run the external definitions download task [downloadJsPackageWithoutVFSRefresh]
 * and block the executing thread until completion or a two-minute timeout.
 */
private fun downloadLspServerSync(
  project: Project,
  indicator: ProgressIndicator,
  npmPackage: TypeScriptPackageName,
): Path? {
  val downloadJsPackageWithoutVFSRefresh =
    TypeScriptExternalDefinitionsRegistry.getInstance().installPackageWithoutVfsRefresh(npmPackage, project, indicator)
  try {
    // Waits at most two minutes; a timeout, a failed install or an interruption all end in the
    // catch and yield null.
    return downloadJsPackageWithoutVFSRefresh.get(2, TimeUnit.MINUTES)
  }
  catch (ex: Exception) {
    log.info(JavaScriptBundle.message("npm.failed_to_install_package.title.message", npmPackage.name), ex)
    return null
  }
}
