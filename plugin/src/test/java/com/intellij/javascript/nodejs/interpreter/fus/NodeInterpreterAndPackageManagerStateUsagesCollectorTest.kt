/*
 * Runs the registered project usage collector against a project rooted in a temporary directory
 * and indexes the returned metrics by event id. The files in that directory drive the result. A
 * yarn.lock and a .nvmrc give interpreter, nvmrc and package-manager events. A directory named
 * .nvmrc gives no nvmrc event, and the package manager is then reported as npm. The project's base
 * directory is a small VirtualFile over java.io.File, so the collector can list and inspect those
 * files.
 */
package com.intellij.javascript.nodejs.interpreter.fus

import com.intellij.ide.plugins.PluginDescriptorRegistry
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** The Node.js interpreter and package manager state collector, as the descriptor registers it. */
class NodeInterpreterAndPackageManagerStateUsagesCollectorTest {
  private val registry = PluginDescriptorRegistry.getInstance()

  /**
   * Children are wrapped anew on every call; when listFiles returns null (not a directory, or an
   * I/O error) the result is an empty array.
   */
  private class FileVf(val file: File) : VirtualFile() {
    override fun getName(): String = file.name
    override fun getPath(): String = file.path
    override fun isDirectory(): Boolean = file.isDirectory
    override fun getChildren(): Array<VirtualFile> = file.listFiles()?.map { FileVf(it) as VirtualFile }?.toTypedArray() ?: emptyArray()
  }

  /**
   * Base directory and base path both point at the temporary directory, and services come from the
   * descriptor registry.
   */
  private fun projectAt(dir: Path): Project = object : Project {
    override fun <T> getService(serviceClass: Class<T>): T = registry.getService(this, serviceClass, "project")
    override fun getBaseDir(): VirtualFile = FileVf(dir.toFile())
    override fun getBasePath(): String = dir.toString()
  }

  /**
   * single() fails the test unless exactly one registered collector has this class.
   */
  private fun collector(): ProjectUsagesCollector =
    registry.getExtensions("com.intellij.statistics.projectUsagesCollector").map { registry.getInstance(it) }
      .filterIsInstance<NodeInterpreterAndPackageManagerStateUsagesCollector>().single()

  @Test
  fun aMissingLocalInterpreterAndAYarnLockAreRecordedWithTheNvmrcState(@TempDir dir: Path) {
    // A minimal lock file header is enough for yarn to be reported.
    Files.writeString(dir.resolve("yarn.lock"), "# yarn lockfile v1\n")
    Files.writeString(dir.resolve(".nvmrc"), "v0.0.1\n")
    val project = projectAt(dir)
    // The reference is stored before getMetrics, so the collector reports this missing file rather
    // than the manager's default.
    NodeJsInterpreterManager.getInstance(project).interpreterRef = NodeJsInterpreterRef.create(dir.resolve("no-node").toString())

    // associateBy keeps one metric per event id, and the key set compared below catches any
    // unexpected event.
    val metrics = collector().getMetrics(project).associateBy { it.eventId }

    assertEquals(setOf("interpreter", "nvmrc", "package.manager"), metrics.keys)
    // not from PATH, a local file, no version read from it
    assertEquals(listOf(false, "local", null), metrics.getValue("interpreter").data)
    // no version to match, and nvm has no 0.0.1 installed
    assertEquals(listOf(false, false, false), metrics.getValue("nvmrc").data)
    // Only positions 0 and 3 of the package-manager data are fixed by this test; the other fields
    // are left unchecked.
    val packageManager = metrics.getValue("package.manager").data
    assertEquals("yarn", packageManager[0])
    assertEquals(false, packageManager[3])
  }

  @Test
  fun withoutAVersionFileNoNvmrcEventIsMadeAndNoInterpreterIsNone(@TempDir dir: Path) {
    // Made a directory, so something named .nvmrc exists without being a readable version file.
    Files.createDirectory(dir.resolve(".nvmrc"))
    val project = projectAt(dir)

    val metrics = collector().getMetrics(project).associateBy { it.eventId }

    // a directory named .nvmrc is no version file
    assertEquals(setOf("interpreter", "package.manager"), metrics.keys)
    // With no lock file in the directory, the package manager reported is npm.
    assertEquals("npm", metrics.getValue("package.manager").data[0])
    // getTypeId gives "none" for a null interpreter.
    assertEquals("none", getTypeId(null))
  }
}
