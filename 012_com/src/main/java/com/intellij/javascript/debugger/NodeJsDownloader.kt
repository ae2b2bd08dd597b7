/*
 * Chooses the Node.js build matching the current OS and CPU, reuses it if an earlier run already
 * unpacked it under tempDir, and otherwise fetches and unpacks it through downloadAndSave. Each
 * version gets its own root folder, so several versions can sit in one tempDir. Unsupported
 * platforms throw AssumptionViolatedException, which JUnit reports as a skipped test, not a
 * failure.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import com.intellij.util.text.SemVer
import org.junit.AssumptionViolatedException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists

class NodeJsDownloader(
  val version: String,
  val tempDir: String = possiblyPersistentTempDirectory(),
) {
  private val folderPrefix = "NodeJsTest_"

  fun downloadAndUnpack(): Path {
    val rootFolder = Paths.get(tempDir, "$folderPrefix$version")
    val arch = when {
      SystemInfo.isMac && CpuArch.isIntel64() -> "darwin-x64"
      SystemInfo.isMac && CpuArch.isArm64() -> {
        // A version SemVer cannot parse gives null and lands in the else branch like an older one,
        // so "14.17.0" is skipped here while "18.0.0" maps to darwin-arm64.
        when (SemVer.parseFromText(version)?.isGreaterOrEqualThan(16, 0, 0)) {
          true -> "darwin-arm64"
          else -> throw AssumptionViolatedException("Platform ${SystemInfo.OS_NAME} @ ${CpuArch.CURRENT} is supported in version 16.0.0 or higher. Requested version: $version")
        }
      }
      SystemInfo.isLinux && CpuArch.isIntel32() -> "linux-x86"
      SystemInfo.isLinux && CpuArch.isIntel64() -> "linux-x64"
      SystemInfo.isLinux && CpuArch.isArm64() -> "linux-arm64"
      SystemInfo.isWindows && CpuArch.isIntel32() -> "win-x86"
      SystemInfo.isWindows && CpuArch.isIntel64() -> "win-x64"
      SystemInfo.isWindows && CpuArch.isArm64() -> {
        when (SemVer.parseFromText(version)?.isGreaterOrEqualThan(19, 0, 0)) {
          true -> "win-arm64"
          else -> throw AssumptionViolatedException("Platform ${SystemInfo.OS_NAME} @ ${CpuArch.CURRENT} is supported in version 19.0.0 or higher. Requested version: $version")
        }
      }
      else -> throw AssumptionViolatedException("Platform ${SystemInfo.OS_NAME} @ ${CpuArch.CURRENT} is not supported")
    }

    // For version 20.1.0 on 64-bit Linux this is node-v20.1.0-linux-x64; the archive must unpack
    // into a folder of exactly this name, since that folder is both checked and returned.
    val fileNameWithoutExt = "node-v$version-$arch"

    // Requiring npm inside the folder means a partly unpacked install is downloaded again.
    val isInstalled = rootFolder.exists() &&
                      rootFolder.resolve(fileNameWithoutExt).exists() &&
                      rootFolder.resolve(fileNameWithoutExt).resolve(relativeNpmPath()).exists()

    if (!isInstalled) {
      val extension = if (SystemInfo.isWindows) "zip" else "tar.gz"
      val url = "https://cache-redirector.jetbrains.com/nodejs.org/dist/v$version/$fileNameWithoutExt.$extension"
      downloadAndSave(url, rootFolder, thisLogger(), runtimeName = "NodeJS", version = version)
    } else {
      thisLogger().info("NodeJS $version installation detected in $rootFolder")
    }
    // downloadAndSave handles its own exceptions, so this path is returned even if the download
    // failed.
    return rootFolder.resolve(fileNameWithoutExt)
  }

}
