/*
 * Switches Vitest run configurations between watch mode and single-run mode by editing tokens in
 * the stored option string. Watch mode counts as on unless run or --run is present, or when watch,
 * -w or --watch is given. Enabling watch mode removes the run tokens. Disabling it appends --run.
 * Settings are rebuilt only when the token list actually changes.
 */
package com.intellij.javascript.testing.vitest

import com.intellij.javascript.testing.watch.JsTestWatchProvider
import com.intellij.util.execution.ParametersListUtil

class VitestWatchProvider : JsTestWatchProvider<VitestRunConfiguration>() {

  object Util {

    fun configureWatchMode(configuration: VitestRunConfiguration, watchMode: Boolean) {
      val settings = configuration.settings

      val vitestOptions = parseVitestOptions(settings)
      val newVitestOptions = configureWatchMode(vitestOptions, watchMode)
      // Leaves the configuration untouched when nothing changed, for example when disabling watch
      // mode while --run is already present.
      if (vitestOptions != newVitestOptions) {
        configuration.settings = settings.builder().also {
          it.vitestOptions = ParametersListUtil.join(newVitestOptions)
        }.build()
      }
    }

    /**
     * Example: ["--run","x"] with watch mode on gives ["x"]. ["x"] with watch mode off gives
     * ["x","--run"]. If -w is present, the list is returned as is even when run also appears.
     */
    fun configureWatchMode(vitestOptions: List<String>, watchMode: Boolean): List<String> {
      return if (watchMode) {
        if (isExplicitWatchMode(vitestOptions)) {
          vitestOptions
        } else {
          vitestOptions.filter { it != RUN && it != RUN_OPTION }
        }
      } else {
        if (isExplicitRunMode(vitestOptions)) vitestOptions else vitestOptions.plus(listOf(RUN_OPTION))
      }
    }

    internal fun parseVitestOptions(settings: VitestRunSettings): List<String> {
      return ParametersListUtil.parse(settings.vitestOptions, false, true, false)
    }

    /**
     * Matches exact tokens only, so a form such as --watch=true is not recognised.
     */
    internal fun isExplicitWatchMode(vitestOptions: List<String>): Boolean {
      return vitestOptions.contains("watch") ||
      vitestOptions.contains("-w") ||
      vitestOptions.contains("--watch")
    }

    internal fun isExplicitRunMode(vitestOptions: List<String>): Boolean {
      return vitestOptions.contains(RUN) || vitestOptions.contains(RUN_OPTION)
    }
  }

  companion object {
    private const val RUN = "run"
    private const val RUN_OPTION = "--run"
  }

  override fun getRunConfigurationClass(): Class<VitestRunConfiguration> = VitestRunConfiguration::class.java

  override fun setWatchEnabled(runConfiguration: VitestRunConfiguration, enabled: Boolean) {
    Util.configureWatchMode(runConfiguration, enabled)
  }

  override fun isWatchEnabled(runConfiguration: VitestRunConfiguration): Boolean {
    val vitestOptions = Util.parseVitestOptions(runConfiguration.settings)
    // Watch mode is assumed unless run mode is specified explicitly.
    return Util.isExplicitWatchMode(vitestOptions) ||
           !Util.isExplicitRunMode(vitestOptions)
  }
}
