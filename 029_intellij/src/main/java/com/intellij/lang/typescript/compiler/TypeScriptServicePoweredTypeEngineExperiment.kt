/*
 * Decides once whether to ask the project's popup service to show the type-engine tooltip. The
 * shown flag lives in application-wide properties and is set before any filter runs, so every
 * later call returns at once, even when the tooltip was skipped.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.InitialConfigImportState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

private const val SPTE_POPUP_WAS_SHOWN_KEY = "javascript.spte.engine.popup.was.shown"

internal fun recordServicePoweredTypesUsage(project: Project) {
  val properties = PropertiesComponent.getInstance()
  val wasShown = properties.getBoolean(SPTE_POPUP_WAS_SHOWN_KEY)
  if (wasShown) return
  properties.setValue(SPTE_POPUP_WAS_SHOWN_KEY, true)
  // EAP builds and new users skip the tooltip, but their flag is already stored.
  val eap = ApplicationInfo.getInstance().isEAP
  if (eap) return
  val newUser = InitialConfigImportState.isNewUser()
  if (newUser) return
  val useServicePoweredTypesManualOverride = TypeScriptCompilerSettings.getSettings(project).useServicePoweredTypesManualOverride
  // Any non-null override, true or false, also skips the tooltip.
  if (useServicePoweredTypesManualOverride != null) return
  val engineService = project.service<TypeScriptEngineWidgetPopupService>()
  engineService.showTooltip()
}
