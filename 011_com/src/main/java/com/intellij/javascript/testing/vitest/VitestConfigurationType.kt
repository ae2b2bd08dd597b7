/*
 * Registers the Vitest run configuration type: its id, display name, lazily loaded icon and the
 * template that new configurations are copied from. Configurations of this type stay editable
 * while indexes are being built, and the singleton policy allows only a single running instance of
 * each configuration. The companion's instance looks up the type object the platform registered.
 */
package com.intellij.javascript.testing.vitest

import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationSingletonPolicy
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import icons.JavaScriptLanguageIcons

class VitestConfigurationType : SimpleConfigurationType(
  "JavaScriptTestRunnerVitest",
  NAME,
  null,
  NotNullLazyValue.createValue { JavaScriptLanguageIcons.Testing.Vitest.Vitest }
), DumbAware {

  override fun createTemplateConfiguration(project: Project): RunConfiguration =
    VitestRunConfiguration(project, this, "Vitest")

  override fun getTag(): String = "vitest"

  override fun getHelpTopic(): String = "reference.dialogs.rundebug.JavaScriptTestRunnerVitest"

  override fun isEditableInDumbMode(): Boolean = true

  override fun getSingletonPolicy(): RunConfigurationSingletonPolicy = RunConfigurationSingletonPolicy.SINGLE_INSTANCE_ONLY

  companion object {
    const val NAME = "Vitest"

    /**
     * Looked up from the registered configuration types on each access; nothing is cached here.
     */
    val instance: VitestConfigurationType
      get() = ConfigurationTypeUtil.findConfigurationType(VitestConfigurationType::class.java)
  }
}
