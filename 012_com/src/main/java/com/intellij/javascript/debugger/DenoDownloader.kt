/*
 * Fetches a Deno release zip for the host OS and CPU into a per-version folder under a temp
 * directory, and skips the download when a runnable executable is already there. It returns the
 * folder, not the binary; callers resolve the binary with relativeDenoPath.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import org.jetbrains.annotations.NonNls

class DenoDownloader(val version: String,
                     val tempDir: @NonNls String = possiblyPersistentTempDirectory()) {
  private val folderPrefix: @NonNls String = "DenoJSTest_"

  fun downloadAndUnpack(): Path {
    // For version "v1.46.3" this is <tempDir>/DenoJSTest_v1.46.3, so each version has its own
    // cached install.
    val rootFolder = Paths.get(tempDir, folderPrefix + version)
    val arch: String
    if (SystemInfo.isMac && CpuArch.isIntel64()) {
      arch = "x86_64-apple-darwin";
    }
    else if (SystemInfo.isMac && CpuArch.isArm64()) {
      arch = "aarch64-apple-darwin";
    }
    else if (SystemInfo.isLinux) {
      arch = "x86_64-unknown-linux-gnu";
    }
    else if (SystemInfo.isWindows) {
      arch = "x86_64-pc-windows-msvc";
    }
    else throw RuntimeException("Platform ${SystemInfo.OS_NAME} @ ${CpuArch.CURRENT} is not supported");

    val denoExecutablePath = rootFolder.resolve(relativeDenoPath())
    // If any of the three checks fails, the zip is downloaded again; a folder holding a
    // non-executable file counts as not installed.
    val isInstalled = Files.exists(rootFolder) &&
                      Files.exists(denoExecutablePath) &&
                      Files.isExecutable(denoExecutablePath)

    // "latest" uses the release redirect path, while any other value is treated as a release tag.
    val denoUri =
      if (version == "latest")
        "https://github.com/denoland/deno/releases/latest/download"
      else
        "https://github.com/denoland/deno/releases/download/$version"

    if (!isInstalled) {
      val url = "${denoUri}/deno-$arch.zip"
      downloadAndSave(url, rootFolder, Logger.getInstance(DenoDownloader::class.java), "Deno", version)

      // Marks the binary rwxr-xr-x; Windows skips this because POSIX attributes are unsupported
      // there.
      if (!SystemInfo.isWindows) {
        val permissions = PosixFilePermissions.fromString("rwxr-xr-x")
        Files.setPosixFilePermissions(denoExecutablePath, permissions)
      }
    }
    else Logger.getInstance(DenoDownloader::class.java).info("Deno $version installation detected in $rootFolder")
    return rootFolder
  }
}

/**
 * Used both for the installed check and by DenoAppRule's base rule.
 */
fun relativeDenoPath() = if (SystemInfo.isWindows) "deno.exe" else "deno"
