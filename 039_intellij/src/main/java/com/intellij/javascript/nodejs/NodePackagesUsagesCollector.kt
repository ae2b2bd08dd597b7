/*
 * Reports which Node.js packages a project has installed, as project usage statistics. For each
 * node_modules directory the directory manager knows, it lists the packages installed in that
 * directory's parent and turns each one into a metric of its name and version.
 */
package com.intellij.javascript.nodejs

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.settings.NodeInstalledPackagesProvider
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore

class NodePackagesUsagesCollector : ProjectUsagesCollector() {
  private val GROUP = EventLogGroup("node.packages", 6)
  /**
   * The package name must pass NodePackagesValidationRule before it is recorded, and the version
   * is sent alongside it.
   */
  private val NODE_PACKAGES =
    GROUP.registerEvent("node_package", EventFields.StringValidatedByCustomRule("name", NodePackagesValidationRule::class.java), EventFields.Version)

  override fun getGroup() = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // The manager service is fetched inside a read action.
    val manager = ReadAction.compute<NodeModulesDirectoryManager, RuntimeException> { NodeModulesDirectoryManager.getInstance(project) }
    val installedPackagesProvider = NodeInstalledPackagesProvider.getInstance()
    return manager.nodeModulesDirs.flatMap {
      // parentFile is the folder that holds node_modules, which is the folder whose installed
      // packages are listed.
      installedPackagesProvider.listInstalledPackages(VfsUtilCore.virtualToIoFile(it).parentFile, null).map { installed ->
        NODE_PACKAGES.metric(installed.name, installed.version)
      }
    }.toHashSet()
  }
}
