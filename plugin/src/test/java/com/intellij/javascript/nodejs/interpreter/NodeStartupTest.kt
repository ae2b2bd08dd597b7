/*
 * Finds the post-startup activity by its simple class name among those the plugin descriptor
 * registers, then runs it against a minimal project whose services come from the same registry.
 * Each case first stores an interpreter reference in the project's manager and reads it back after
 * the activity. A path with no file behind it is replaced by the node-from-PATH reference, while
 * an executable file at the path is kept.
 */
package com.intellij.javascript.nodejs.interpreter

import com.intellij.ide.plugins.PluginDescriptorRegistry
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The startup check of the project's Node.js interpreter, as the descriptor registers it. */
class NodeStartupTest {
  /**
   * One registry serves both the project services and the lookup of the startup activity.
   */
  private val registry = PluginDescriptorRegistry.getInstance()

  private inner class TestProject : Project, ComponentManagerEx {
    // Services are resolved through the registry at project level, so the manager the test writes
    // to and the one the activity reads come from the same lookup.
    override fun <T> getService(serviceClass: Class<T>): T = registry.getService(this, serviceClass, "project")
  }

  /**
   * single() fails the test when no registered activity, or more than one, has this simple name.
   */
  private fun activity(): ProjectActivity =
    registry.getExtensions("com.intellij.postStartupActivity").map { registry.getInstance(it) }
      .filterIsInstance<ProjectActivity>().single { it.javaClass.simpleName == "NodeJsInterpreterManagerStartupActivity" }

  @Test
  fun anInvalidLocalInterpreterIsReplacedByNodeFromPath(@TempDir dir: Path) = runBlocking {
    val project = TestProject()
    val manager = NodeJsInterpreterManager.getInstance(project)
    manager.interpreterRef = NodeJsInterpreterRef.create(dir.resolve("missing-node").toString())

    activity().execute(project)

    assertTrue(NodeJsLocalInterpreterType.isNodeFromPathRef(manager.interpreterRef))
  }

  @Test
  fun aValidLocalInterpreterIsKept(@TempDir dir: Path) = runBlocking {
    val node = dir.resolve("node")
    // Only a shebang line is written; an executable file at the path is what the kept reference
    // relies on.
    Files.writeString(node, "#!/bin/sh\n")
    // setExecutable returns false when the permission cannot be changed, so a failed change stops
    // the test here instead of later.
    assertTrue(node.toFile().setExecutable(true))
    val project = TestProject()
    val manager = NodeJsInterpreterManager.getInstance(project)
    manager.interpreterRef = NodeJsInterpreterRef.create(node.toString())

    activity().execute(project)

    assertEquals(node.toString(), manager.interpreterRef.referenceName)
  }
}
