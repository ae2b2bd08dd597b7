/*
 * Models three choices for compiler-based TypeScript evaluation and reports which one is current.
 * Two settings derive the current state: a stored boolean under the experimental feature key
 * decides enabled versus disabled, and the fallback registry flag decides between the two enabled
 * states. On the first read in the process, the legacy registry option is translated into these
 * settings and then reset. setSelected writes both settings and, when given a disposable, ties
 * their restoration to it.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Experiments
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.intellij.util.SystemProperties
import org.jetbrains.annotations.TestOnly
import java.util.MissingResourceException
import java.util.concurrent.atomic.AtomicBoolean

enum class TypeScriptCompilerEvaluationEnabledState {
  ENABLED,
  ENABLED_WITH_FALLBACK,
  DISABLED;

  fun isSelected(): Boolean {
    return currentState == this
  }

  private val currentState: TypeScriptCompilerEvaluationEnabledState
    get() {
      // convert the legacy registry option into the experimental feature setting once
      if (registryOptionConverted.compareAndSet(false, true)) {
        try {
          val registryValue = Registry.get("typescript.compiler.evaluation")
          val stringValue = registryValue.asString()
          // The star marks the chosen item in the legacy option's string; any other string maps to
          // null, and no setting is written.
          val state: TypeScriptCompilerEvaluationEnabledState? = when (stringValue) {
            "[Enabled*|Enabled with fallback|Disabled]" -> ENABLED
            "[Enabled|Enabled with fallback*|Disabled]" -> ENABLED_WITH_FALLBACK
            "[Enabled|Enabled with fallback|Disabled*]" -> DISABLED
            else -> null
          }
          // Passing null means no disposable will undo the conversion.
          state?.setSelected(null)
          registryValue.resetToDefault()
        }
        catch (_: MissingResourceException) {
        }
      }
      // DISABLED takes precedence, so the fallback flag is ignored while evaluation is off.
      return if (!isCompilerEvaluationEnabled) {
        DISABLED
      }
      else if (Registry.get("typescript.compiler.evaluation.fallback").asBoolean()) {
        ENABLED_WITH_FALLBACK
      }
      else ENABLED
    }

  private val isCompilerEvaluationEnabled: Boolean
    get() {
      val featureId: String = "typescript.compiler.evaluation"
      val propertyManager = PropertiesComponent.getInstance()
      val key = "experimentalFeature.$featureId"
      // Precedence runs from an explicitly stored value, to a system property in integration
      // tests, to false outside WebStorm, and finally to the experiments setting.
      if (propertyManager.isValueSet(key)) {
        return propertyManager.getBoolean(key, false)
      }
      else if (ApplicationManagerEx.isInIntegrationTest()) {
        return SystemProperties.getBooleanProperty("typescript.compiler.evaluation", false)
      }
      else if (!PlatformUtils.isWebStorm()) {
        return false
      }
      return Experiments.getInstance().isFeatureEnabled(featureId)
    }

  @TestOnly
  fun setSelected(disposable: Disposable?) {
    val featureId = "typescript.compiler.evaluation"
    val propertyManager = PropertiesComponent.getInstance()
    val key = "experimentalFeature.$featureId"
    val prev = propertyManager.getValue(key)
    // Both enabled states store true; only the fallback registry flag tells them apart.
    propertyManager.setValue(key, this == ENABLED || this == ENABLED_WITH_FALLBACK)
    if (disposable != null) {
      Disposer.register(disposable, Disposable {
        propertyManager.setValue(key, prev)
      })
      Registry.get("typescript.compiler.evaluation.fallback").setValue(this == ENABLED_WITH_FALLBACK, disposable)
    }
    else {
      Registry.get("typescript.compiler.evaluation.fallback").setValue(this == ENABLED_WITH_FALLBACK)
    }
  }

  companion object {
    private val registryOptionConverted = AtomicBoolean(false)
  }
}
