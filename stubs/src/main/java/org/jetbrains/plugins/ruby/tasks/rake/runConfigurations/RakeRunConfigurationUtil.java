// Stand-in for the host: the Ruby plug-in's helpers for rake run configurations.
package org.jetbrains.plugins.ruby.tasks.rake.runConfigurations;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;

import java.util.List;
import java.util.Map;

public final class RakeRunConfigurationUtil {
  private RakeRunConfigurationUtil() {
  }

  public static void configureTestFrameworksSupport(@NotNull Map<String, String> envMap, @NotNull Sdk sdk, @Nullable Module module,
                                                    @NotNull List<SupportedTestFramework> frameworks,
                                                    @NotNull PathMappingSettings mappingSettings) throws ExecutionException {
  }

  /** Appends the options to the value the key already has in the environment, or sets them. */
  public static void mergeWithCurrentOPTs(@NotNull Map<String, String> envMap, @NotNull String options, @NotNull String key) {
    String current = envMap.get(key);
    envMap.put(key, current == null || current.isEmpty() ? options : current + " " + options);
  }
}
