/*
 * Sets up a downloaded Node.js of a fixed version as a JUnit rule and builds npm and npx command
 * lines against it. The inherited before step unpacks the distribution through NodeJsDownloader,
 * then the overridden setExePath records the node, npm and npx paths. Every create method needs
 * that step to have run first. Each command gets a PATH that starts with the node and npm
 * directories.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.lang.javascript.linter.InstallNpmModulesUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.properties.Delegates
import org.junit.Assert.assertTrue

class NodeJsAppRule(
  val version: String
) : AppRule(relativeNodePath()) {

  private val downloader = NodeJsDownloader(version, tempDir)
  
  private var npmPath: String by Delegates.notNull()
  private var npxPath: String by Delegates.notNull()

  /**
   * These are shared instances, so paths set by one before call stay visible to every later user
   * of the same constant.
   */
  companion object {
    val LATEST_10 = NodeJsAppRule(version = "10.24.0")
    val LATEST_12 = NodeJsAppRule(version = "12.22.3")
    val LATEST_14 = NodeJsAppRule(version = "14.17.3")
    val LATEST_16 = NodeJsAppRule(version = "16.20.2")
    val LATEST_18 = NodeJsAppRule(version = "18.17.0")
    val V_18_19 = NodeJsAppRule(version = "18.19.0")
    val V_18_17 = NodeJsAppRule(version = "18.17.0")
    val V_20_3_1 = NodeJsAppRule(version = "20.3.1")
    val LATEST_20 = NodeJsAppRule(version = "20.20.0")
    val LATEST_21 = NodeJsAppRule(version = "21.7.3")
    val LATEST_22 = NodeJsAppRule(version = "22.17.0")
    val LATEST_23 = NodeJsAppRule(version = "23.11.1")

    val DEFAULT = LATEST_20
  }

  /**
   * Public entry to the protected before, for use outside JUnit rule handling.
   */
  fun executeBefore() = before()

  /**
   * Resolves npm and npx against the same unpacked directory as node; a missing one fails the
   * assertion and leaves the paths unset.
   */
  override fun setExePath(dir: Path) {
    super.setExePath(dir)

    val npm = dir.resolve(relativeNpmPath())
    val npx = dir.resolve(relativeNpxPath())
    assertTrue(Files.exists(npm))
    assertTrue(Files.exists(npx))

    npmPath = npm.toString()
    npxPath = npx.toString()
  }

  override fun downloadAndUnpack(): Path = downloader.downloadAndUnpack()

  fun createNpmCommand(vararg args: String): GeneralCommandLine {
    return InstallNpmModulesUtil.withNpmQuietEnvironment(
      GeneralCommandLine(npmPath, *args)
        .addNodeDirToPath())
  }

  fun createNpxCommand(vararg args: String): GeneralCommandLine {
    return InstallNpmModulesUtil.withNpmQuietEnvironment(
      GeneralCommandLine(npxPath, *args)
        .addNodeDirToPath())
      .withEnvironment(InstallNpmModulesUtil.npmFetchBoundsEnvironment())
  }

  fun createNpmInstallCommand(workingDirectory: Path): GeneralCommandLine {
    return createNpmCommand("install",
                            InstallNpmModulesUtil.npmBeforeFlag(),
                            *InstallNpmModulesUtil.npmNoAuditFundFlags().toTypedArray())
      .withWorkingDirectory(workingDirectory)
      .withEnvironment(InstallNpmModulesUtil.npmFetchBoundsEnvironment())
  }

  fun createNpmRunCommand(scriptName: String, vararg args: String): GeneralCommandLine {
    return InstallNpmModulesUtil.withNpmQuietEnvironment(
      GeneralCommandLine(npmPath, "run", scriptName, "--", *args)
        .addNodeDirToPath())
  }

  // Puts the node and npm directories in front of the inherited PATH
  private fun GeneralCommandLine.addNodeDirToPath(): GeneralCommandLine {
    // Cuts at the last slash or backslash, so /opt/node/bin/node gives /opt/node/bin; a path with
    // no separator makes substring throw.
    val nodeDir = exePath.substring(0, exePath.lastIndexOfAny(charArrayOf('/', '\\')))
    val npmDir = npmPath.substring(0, npmPath.lastIndexOfAny(charArrayOf('/', '\\')))

    var newPath = nodeDir
    // Skips the npm directory when it equals the node one, avoiding a duplicate entry.
    if (npmDir != nodeDir) {
      newPath += "${File.pathSeparatorChar}$npmDir"
    }

    // With no inherited PATH, the result holds only the Node directories.
    effectiveEnvironment["PATH"]?.let { parentPathValue ->
      newPath += "${File.pathSeparatorChar}$parentPathValue"
    }

    return withEnvironment("PATH", newPath)
  }
}
