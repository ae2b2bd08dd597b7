package com.intellij.javascript.testing.watch

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Turns a test runner's watch mode on and off for run configurations of one class, as the runner keeps it (a setting
 * or an option of the command line).
 */
abstract class JsTestWatchProvider<T : RunConfiguration> {
  abstract fun getRunConfigurationClass(): Class<T>

  abstract fun setWatchEnabled(runConfiguration: T, enabled: Boolean)

  abstract fun isWatchEnabled(runConfiguration: T): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JsTestWatchProvider<*>> = ExtensionPointName.create("JavaScript.testWatchProvider")
  }
}
