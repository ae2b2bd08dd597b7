/*
 * Reports, for usage statistics, each Node package installed in the project's node_modules
 * directories as one name and version event. getMetrics looks up the directory manager inside a
 * read action, turns each node_modules directory into a java.io.File and asks the
 * installed-packages provider to list the packages under that directory's parent. Each package
 * becomes one metric, and collecting into a hash set drops identical name and version pairs found
 * in several directories.
 */
package com.intellij.javascript.nodejs

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.settings.NodeInstalledPackagesProvider
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore

class NodePackagesUsagesCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // Only the manager lookup runs inside the read action; the directory walk and package listing
    // below run outside it.
    val modulesDirectoryManager = ReadAction.compute<NodeModulesDirectoryManager, RuntimeException> {
      NodeModulesDirectoryManager.getInstance(project)
    }
    val packagesProvider = NodeInstalledPackagesProvider.getInstance()
    // The provider gets the parent of each node_modules directory, so a project with two package
    // roots is scanned once per root.
    return modulesDirectoryManager.nodeModulesDirectories.asSequence().map { it.nodeModulesDir }
      .map { VfsUtilCore.virtualToIoFile(it) }
      .flatMap { packagesProvider.listInstalledPackages(it.parentFile, null).asSequence() }
      .map { NODE_PACKAGES.metric(it.name, it.version) }
      .toHashSet()
  }

  companion object {
    private val GROUP = EventLogGroup("node.packages", 4)

    /**
     * The name is checked by NodePackagesValidationRule, while the version goes into the shared
     * Version field.
     */
    private val NODE_PACKAGES: EventId2<String?, String?> = GROUP.registerEvent("node_package",
                                                    EventFields.StringValidatedByCustomRule("name", NodePackagesValidationRule::class.java),
                                                    EventFields.Version)
  }
}
