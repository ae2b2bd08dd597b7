/*
 * Adds Cucumber-specific settings to the environment of Rake-launched test runs.
 * processCommandLine changes envMap only when Cucumber is among the selected frameworks, and
 * framework setup is handed off to CucumberRunCommandLineState.
 */
package org.jetbrains.plugins.ruby.cucumber;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathMappingSettings;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.cucumber.run.CucumberRunCommandLineState;
import org.jetbrains.plugins.ruby.tasks.rake.runConfigurations.RakeRunCommandLineModifierProvider;
import org.jetbrains.plugins.ruby.tasks.rake.runConfigurations.RakeRunConfigurationUtil;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;

public class CucumberRakeCommandLineModifierProvider implements RakeRunCommandLineModifierProvider {

  public void processCommandLine(List<? extends SupportedTestFramework> frameworks, Map<String, String> envMap) {
    // Any other framework list leaves envMap untouched, so Rake runs without Cucumber get no extra
    // variables.
    if (frameworks.contains(SupportedTestFramework.CUCUMBER)) {
      final String cucumberCustomFormatter = "--expand --format Teamcity::Cucumber::Formatter";
      // The formatter flags are passed with the CUCUMBER_OPTS key to mergeWithCurrentOPTs rather
      // than written directly, so the options already in envMap are handed over together with
      // them.
      RakeRunConfigurationUtil.mergeWithCurrentOPTs(envMap, cucumberCustomFormatter, CucumberUtil.CUCUMBER_OPTS_ENV_KEY);
      
      // The formatter class is also published on its own in CUCUMBER_FORMAT, alongside the flags
      // in CUCUMBER_OPTS.
      envMap.put("CUCUMBER_FORMAT", "Teamcity::Cucumber::Formatter");
    }
  }

  public void configureTestFrameworkSupport(@NotNull Map<String, String> envMap,
                                            @NotNull Sdk sdk,
                                            @Nullable Module module,
                                            @NotNull PathMappingSettings mappingSettings) throws ExecutionException {
    // Delegates with all four arguments unchanged, so Rake runs and direct Cucumber runs share one
    // setup path.
    CucumberRunCommandLineState.configureTestFrameworkSupport(envMap, sdk, module, mappingSettings);
  }


}
