/*
 * Logs Node.js interpreter, version file and package manager details as counter events each time
 * triggerOnProjectStartup is called. The interpreter is resolved first, and that resolved value is
 * used by both the interpreter event and the package lookup. The nvmrc event is sent only when a
 * version file is found, while the interpreter and package manager events are sent on every call.
 */
package com.intellij.javascript.nodejs.interpreter.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventFields.Boolean
import com.intellij.internal.statistic.eventLog.events.EventFields.String
import com.intellij.internal.statistic.eventLog.events.EventFields.VersionByObject
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir

@Suppress("UnstableApiUsage")
object NodeInterpreterAndPackageManagerCounterUsagesCollector : CounterUsagesCollector() {

  /**
   * Every event below is registered into this group, so it has to be declared first: Kotlin runs
   * the object's property initializers in declaration order.
   */
  private val GROUP = EventLogGroup("node.js.interpreter.and.package.manager.on.startup", 1)
  /**
   * Type strings are checked by NodeInterpreterTypeValidator, not by a fixed list of allowed
   * values.
   */
  private val interpreterTypeField = EventFields.StringValidatedByCustomRule(
    "type",
    NodeInterpreterTypeValidator::class.java
  )
  private val interpreterEvent = GROUP.registerEvent(
    "interpreter",
    Boolean("is_node_from_path"),
    interpreterTypeField,
    VersionByObject
  )

  private val nvmrcEvent = GROUP.registerEvent("nvmrc", Boolean("nvmrc_version_installed"))

  /**
   * Name values are limited to those in PACKAGE_MANAGERS.
   */
  private val packageManagerNameField = String("name", PACKAGE_MANAGERS)
  private val packageManagerResolvedField = Boolean("resolved")
  private val packageManagerEvent = GROUP.registerEvent(
    "package.manager",
    packageManagerNameField,
    packageManagerResolvedField,
    Boolean("yarn_lock")
  )


  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Each call logs two or three events. getVersionSync runs only on a resolved interpreter, so the
   * version stays null when the reference does not resolve, and that null is still passed to
   * toVersion.
   */
  fun triggerOnProjectStartup(project: Project) {
    val interpreterRef = NodeJsInterpreterManager.getInstance(project).interpreterRef
    val interpreter = interpreterRef.resolve(project)
    val interpreterVersion = interpreter?.getVersionSync()
    interpreterEvent.log(
      project,
      NodeJsLocalInterpreterType.isNodeFromPathRef(interpreterRef),
      getTypeId(interpreter),
      interpreterVersion.toVersion(),
    )

    // Without a version file no nvmrc event is logged at all, rather than an event with false.
    val nvmrcFileInfo = NodeJsLocalInterpreterManager.findNodeVersionFileInfo(project)
    if (nvmrcFileInfo != null) {
      val nvmrcInterpreter =
        NodeJsLocalInterpreterManager.resolveNvmRcInterpreter(nvmrcFileInfo.fileContent, 0)
      // Records only whether resolveNvmRcInterpreter found an interpreter for the file's content.
      nvmrcEvent.log(project, nvmrcInterpreter != null)
    }

    val npmManager = NpmManager.getInstance(project)
    val packageRef = npmManager.packageRef
    val packageManagerName = getPackageManagerName(packageRef)
    // resolved is true only when getPackage returns a package for the interpreter resolved above,
    // which may itself be null.
    val packageManagerPkg = npmManager.getPackage(interpreter)
    val yarnLock = hasYarnLock(project)
    packageManagerEvent.log(project, packageManagerName, packageManagerPkg != null, yarnLock)
  }

  /**
   * Returns false when the project directory cannot be guessed, and a directory named yarn.lock
   * counts as absent.
   */
  private fun hasYarnLock(project: Project): Boolean {
    val projectDir = project.guessProjectDir() ?: return false
    val yarnLockFile = projectDir.findChild("yarn.lock")
    return yarnLockFile != null && !yarnLockFile.isDirectory
  }

}
