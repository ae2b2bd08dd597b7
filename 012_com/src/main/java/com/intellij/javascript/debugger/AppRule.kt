/*
 * Before a test, asks a subclass to fetch and unpack a tool directory, asserts that it and the
 * named executable exist, and stores the executable's path.
 */
package com.intellij.javascript.debugger

import java.nio.file.Files
import java.nio.file.Path
import kotlin.properties.Delegates
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

abstract class AppRule(
  protected val executableName: String
) : ExternalResource() {

  /**
   * Reading this before setExePath has run throws an IllegalStateException.
   */
  var exePath: String by Delegates.notNull()

  val tempDir: String
    get() = possiblyPersistentTempDirectory()

  override fun before() {
    val dir = downloadAndUnpack()
    assertTrue(Files.exists(dir))
    setExePath(dir)
  }

  protected open fun setExePath(dir: Path) {
    val exe = dir.resolve(executableName)
    assertTrue(Files.exists(exe))
    exePath = exe.toString()
  }

  protected abstract fun downloadAndUnpack(): Path
}
