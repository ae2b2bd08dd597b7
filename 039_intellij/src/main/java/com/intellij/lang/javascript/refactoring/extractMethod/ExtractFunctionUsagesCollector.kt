/*
 * Records a usage statistics event each time an extract function refactoring finishes, with the
 * chosen declaration type and whether that type could be configured.
 */
package com.intellij.lang.javascript.refactoring.extractMethod

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import kotlin.jvm.JvmStatic

internal object ExtractFunctionUsagesCollector : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  private val GROUP = EventLogGroup("js.extract.function", 1)
  private val REFACTORING_FINISHED = GROUP.registerEvent("refactoring.finished",
                                                         EventFields.Enum("type", FunctionDeclarationType::class.java),
                                                         EventFields.Boolean("type_configurable"))


  @JvmStatic
  fun refactoringFinished(settings: JSExtractFunctionSettings) {
    // Values are passed in the order the fields were registered: type first, then
    // type_configurable.
    REFACTORING_FINISHED.log(settings.declarationType, settings.isDeclarationTypeConfigurable)
  }
}
