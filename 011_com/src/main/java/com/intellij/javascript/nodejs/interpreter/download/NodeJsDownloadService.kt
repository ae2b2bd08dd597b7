/*
 * Makes sure a Node interpreter is installed before handing it to a callback. Downloadable
 * interpreters are queued on a single-thread executor, so installs run one at a time in submission
 * order. Each install runs under a background progress indicator, downloads and unpacks the
 * platform's archive into the config directory if needed, and registers the result with the local
 * interpreter type. The callback then runs later on the application's event thread, and other
 * interpreters are passed to it at once on the caller's thread.
 */
package com.intellij.javascript.nodejs.interpreter.download

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.templates.github.DownloadUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.Decompressor
import com.intellij.util.system.CpuArch
import com.intellij.util.text.SemVer
import java.io.File
import java.io.IOException
import java.util.function.Consumer

class NodeJsDownloadService {
  /**
   * Bounded to one thread, so two installs never unpack into the shared directory at the same
   * time.
   */
  private val installExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor("NodeJsInstaller", 1)

  fun ensureInstalled(project: Project?, node: NodeJsInterpreter, runWhenInstalled: Consumer<NodeJsInterpreter>) {
    if (node is NodeJsDownloadableInterpreter) {
      // Returns immediately; the callback fires only after the queued install succeeds.
      installExecutor.execute { installWithProgress(project, node, runWhenInstalled) }
    }
    else runWhenInstalled.accept(node)
  }

  companion object {
    private fun installWithProgress(project: Project?, node: NodeJsDownloadableInterpreter,
                                    runWhenInstalled: Consumer<NodeJsInterpreter>?) {
      // Runs on the executor's thread under a background indicator, so the install has ended when
      // the executor takes the next one.
      ProgressManager.getInstance().runProcess({ install(node, runWhenInstalled) },
                                               BackgroundableProcessIndicator(project,
                                                                              JavaScriptBundle.message("node.js.downloading",
                                                                                                       node),
                                                                              PerformInBackgroundOption.ALWAYS_BACKGROUND, "", true))
    }

    /**
     * Downloads and unpacks the Node distr unless its installation directory already exists,
     * then registers the installed interpreter.
     */
    @JvmStatic
    fun install(node: NodeJsDownloadableInterpreter, runWhenInstalled: Consumer<NodeJsInterpreter>?) {
      try {
        val logger = Logger.getInstance(NodeJsDownloadService::class.java)
        logger.info("Installing Node.js " + node.cachedVersion.get())
        val installDirectory = getInstallDirectory(node)
        // An existing directory counts as installed, so no download or integrity check is done
        // then.
        if (!FileUtil.exists(installDirectory)) {
          val filename = constructFilename(node)
          val version = node.cachedVersion.get()
          val url = constructUrl(version, filename)
          // The temporary file is marked for deletion when the JVM exits.
          val tempFile = FileUtil.createTempFile("", "", true)
          // Uses the current thread's indicator, which is the background indicator set by
          // installWithProgress when called through it.
          DownloadUtil.downloadAtomically(ProgressManager.getInstance().progressIndicator, url,
                                          tempFile)
          val decompressor: Decompressor = if (SystemInfo.isWindows) Decompressor.Zip(tempFile) else Decompressor.Tar(tempFile)
          // Extracts into the shared root rather than the per-version directory, so the
          // interpreter path below relies on the archive's own top-level folder.
          decompressor.extract(File(NodeJsDownloadService.installDirectory))
        }
        // Unix-like systems use the bin subfolder and no extension, so Linux gives the install
        // directory plus /bin/node, and Windows gives the directory plus /node.exe.
        val interpreter = NodeJsLocalInterpreter(
          installDirectory + (if (!SystemInfo.isWindows) "/bin" else "") + "/node" + (if (SystemInfo.isWindows) ".exe" else ""))
        val type = NodeJsLocalInterpreterType.getInstance()
        // Works on a copy and assigns it back only when the interpreter is new, so reinstalling
        // does not add duplicates.
        val interpreters = ArrayList(type.interpreters)
        if (!interpreters.contains(interpreter)) {
          interpreters.add(interpreter)
          type.interpreters = interpreters
        }
        if (runWhenInstalled != null) {
          ApplicationManager.getApplication().invokeLater { runWhenInstalled.accept(interpreter) }
        }
      }
      catch (e: IOException) {
        val logger = Logger.getInstance(NodeJsDownloadService::class.java)
        logger.warn("Cannot install Node.js interpreter: " + e.message, e)
      }
    }

    private fun constructFilename(node: NodeJsDownloadableInterpreter): String {
      val version = node.cachedVersion.get()
      val os = if (SystemInfo.isWindows) "win"
      else (if (SystemInfo.isMac) "darwin"
      else "linux")
      // 64-bit ARM gets arm64; every other architecture than 32-bit Intel gets x64.
      val arch = if (CpuArch.isIntel32()) "x86"
      else if (CpuArch.isArm64()) "arm64"
      else "x64"
      // For version V on 64-bit Linux this gives node-vV-linux-x64, which is also the install
      // directory name.
      return "node-v" + version + "-" + os + "-" + arch
    }

    private fun getInstallDirectory(node: NodeJsDownloadableInterpreter) =
      installDirectory + constructFilename(node)

    @JvmStatic
    val installDirectory: String
      get() = PathManager.getConfigPath() + "/node/"

    @JvmStatic
    fun getNpmInstallDirectory(interpreter: NodeJsDownloadableInterpreter): String {
      // Windows keeps node_modules at the install root, and other systems keep it under lib.
      return getInstallDirectory(interpreter) + (if (SystemInfo.isWindows) "" else "/lib") + "/node_modules/npm/"
    }

    private fun constructUrl(version: SemVer, filename: String): String {
      val extension = if (SystemInfo.isWindows) "zip" else "tar.gz"
      // Windows gets the zip archive and other systems get tar.gz, matching the decompressor
      // chosen in install.
      return "https://nodejs.org/dist/v$version/$filename.$extension"
    }

    @JvmStatic
    val instance: NodeJsDownloadService
      get() = service()
  }
}
