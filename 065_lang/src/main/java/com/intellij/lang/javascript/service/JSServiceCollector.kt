/*
 * Reports one metric for each of the project's language services that has actually been created.
 * Each metric pairs the service's id, limited to the allowed list, with its version, which only
 * TypeScript services supply. The metrics belong to the shared event group declared alongside.
 */
package com.intellij.lang.javascript.service

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.project.Project

// count-only collector reporting the id and TS version of each created language service
internal class JSServiceCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val services: List<JSLanguageService> = JSLanguageServiceProvider.getLanguageServices(project)
    return services.mapNotNull { service ->
      if (!service.isServiceCreated) return@mapNotNull null

      val serviceId = service.getServiceId()
      // Ids outside the allowed list are reported as "other", a value the registered name field
      // also accepts.
      val name = if (allowedValues.contains(serviceId)) serviceId else "other"
      val typeScriptService = service as? TypeScriptService
      // Services that are not TypeScript services, and those with no version, report "unknown".
      val version = typeScriptService?.getServiceVersion()?.toString() ?: "unknown"

      SERVICE.metric(name, version)
    }.toSet()
  }

  override fun requiresReadAccess(): Boolean = true

}
