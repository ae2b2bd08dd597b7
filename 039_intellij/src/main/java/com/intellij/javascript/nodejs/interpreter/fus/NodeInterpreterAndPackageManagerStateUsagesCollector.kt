/*
 * Reports a snapshot of the project's Node.js setup as state metrics: the configured interpreter,
 * how it relates to a node version file, and the package manager. getMetrics resolves the
 * interpreter once and reuses both it and its version for the version file comparison and the
 * package manager lookup. The returned set always holds the interpreter and package manager
 * metrics, and holds the nvmrc metric only when a version file is found.
 */
package com.intellij.javascript.nodejs.interpreter.fus

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventFields.Boolean
import com.intellij.internal.statistic.eventLog.events.EventFields.String
import com.intellij.internal.statistic.eventLog.events.EventFields.VersionByObject
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.openapi.project.Project

class NodeInterpreterAndPackageManagerStateUsagesCollector : ProjectUsagesCollector() {
  /**
   * Version 2 of this group. The events below are created after it because property initializers
   * run in declaration order.
   */
  private val GROUP = EventLogGroup("node.js.interpreter.and.package.manager.state", 2)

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

  /**
   * Carries three flags for a version file: whether the project interpreter comes from PATH, and
   * the matched and installed results of getNvmrcStatus.
   */
  private val nvmrcEvent = GROUP.registerEvent(
    "nvmrc",
    Boolean("project_interpreter_uses_node_from_path"),
    Boolean("project_interpreter_and_nvmrc_have_same_version"),
    Boolean("nvmrc_version_installed")
  )

  private val packageManagerNameField = String("name", PACKAGE_MANAGERS)
  private val packageManagerResolvedField = Boolean("resolved")
  /**
   * Reuses the shared VersionByObject field, which here holds the package manager's version rather
   * than the interpreter's.
   */
  private val packageManagerVersionField = VersionByObject
  private val yarnPnpField = Boolean("yarn_pnp")

  /**
   * This event has four fields and is registered as a vararg event, so metric below takes explicit
   * EventPair values keyed by these same field objects.
   */
  private val packageManagerEvent = GROUP.registerVarargEvent(
    "package.manager",
    packageManagerNameField,
    packageManagerResolvedField,
    packageManagerVersionField,
    yarnPnpField
  )

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Each call yields two or three metrics, at most one per event.
   */
  override fun getMetrics(project: Project): Set<MetricEvent> {
    val result = HashSet<MetricEvent>()

    val interpreterRef = NodeJsInterpreterManager.getInstance(project).interpreterRef
    val interpreter = interpreterRef.resolve(project)
    // Null when the reference does not resolve. That null still reaches toVersion and
    // getNvmrcStatus.
    val interpreterVersion = interpreter?.getVersionSync()
    result.add(
      interpreterEvent.metric(
        NodeJsLocalInterpreterType.isNodeFromPathRef(interpreterRef),
        getTypeId(interpreter),
        interpreterVersion.toVersion()
      )
    )

    val nvmrcFileInfo = NodeJsLocalInterpreterManager.findNodeVersionFileInfo(project)
    if (nvmrcFileInfo != null) {
      // Compares the version file against the interpreter version found above, so this step has to
      // come after the interpreter is resolved.
      val nvmrcState = nvmrcFileInfo.getNvmrcStatus(interpreterVersion)
      result.add(
        nvmrcEvent.metric(
          NodeJsLocalInterpreterType.isNodeFromPathRef(interpreterRef),
          nvmrcState.matched,
          nvmrcState.installed
        )
      )
    }

    val npmManager = NpmManager.getInstance(project)
    val packageRef = npmManager.packageRef
    val packageManagerName = getPackageManagerName(packageRef)
    val packageManagerPkg = npmManager.getPackage(interpreter)
    // The version lookup receives both the interpreter and the resolved package, and either may be
    // null.
    val packageManagerVersion = getPackageManagerVersion(interpreter, packageManagerPkg, project)
    // yarn_pnp comes from YarnPnpManager.hasPnpFiles, not from a yarn.lock check like the one in
    // the startup counter collector.
    val yarnPnP = YarnPnpManager.getInstance(project).hasPnpFiles()
    result.add(packageManagerEvent.metric(
      EventPair(packageManagerNameField, packageManagerName),
      EventPair(packageManagerResolvedField, packageManagerPkg != null),
      EventPair(packageManagerVersionField, packageManagerVersion.toVersion()),
      EventPair(yarnPnpField, yarnPnP)
    ))

    return result
  }

}
