/*
 * Holds helpers shared by the runtime downloaders: the platform-specific locations of node, npm
 * and npx inside an unpacked distribution, the fetch-and-extract routine, and the default cache
 * directory. downloadAndSave streams the archive next to its target, extracts it there, and
 * removes the archive afterwards.
 */
@file:JvmName("NodeJsDownloaderKt")

package com.intellij.javascript.debugger

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.testFramework.io.ExternalResourcesChecker
import com.intellij.util.PathUtil
import com.intellij.util.io.Decompressor
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.createParentDirectories
import com.intellij.util.net.NetUtils
import com.intellij.util.text.nullize
import org.jetbrains.annotations.TestOnly
import java.nio.file.Path
import kotlin.io.path.outputStream

/**
 * Windows distributions keep the executables at their root; the others keep them under bin.
 */
fun relativeNodePath() = if (SystemInfo.isWindows) "node.exe" else "bin/node"

fun relativeNpmPath() = if (SystemInfo.isWindows) "npm.cmd" else "bin/npm"

fun relativeNpxPath() = if (SystemInfo.isWindows) "npx.cmd" else "bin/npx"

fun downloadAndSave(
  url: String,
  dirToSave: Path,
  logger: Logger,
  runtimeName: String,
  version: String,
) {
  // The archive takes its name from the last URL segment and is stored inside dirToSave, and that
  // directory is created if needed.
  val saveFilePath = dirToSave.resolve(PathUtil.getFileName(url)).createParentDirectories()
  try {
    logger.info("Downloading and uncompressing $runtimeName $version from $url to $saveFilePath")
    HttpRequests.request(url).connect { request: HttpRequests.Request ->
      saveFilePath.outputStream().use {
        NetUtils.copyStreamContent(null, request.inputStream, it, request.connection.contentLengthLong)
      }
      // Only the URL suffix decides the format: anything not ending in .zip, such as .tar.gz, goes
      // to the Tar decompressor.
      val decompressor = if (url.endsWith(".zip")) {
        Decompressor.Zip(saveFilePath)
      } else {
        Decompressor.Tar(saveFilePath)
      }
      decompressor.extract(dirToSave)
    }
    logger.info("$runtimeName $version installed to $dirToSave")
  }
  catch (e: Exception) {
    // Download and extraction errors are both caught here and passed on instead of being rethrown.
    ExternalResourcesChecker.reportUnavailability(url, e)
  }
  finally {
    // Runs on success and failure alike, so only the extracted files stay behind.
    FileUtil.delete(saveFilePath)
  }
}

@TestOnly
fun possiblyPersistentTempDirectory(): String {
  // nullize(true) treats a blank property like a missing one, so the system-directory fallback is
  // used.
  val persistentCacheDir = System.getProperty("agent.persistent.cache").nullize(true)
  if (persistentCacheDir != null) return persistentCacheDir
  return PathManager.getSystemDir().resolve("javascript").toAbsolutePath().toString()
}
