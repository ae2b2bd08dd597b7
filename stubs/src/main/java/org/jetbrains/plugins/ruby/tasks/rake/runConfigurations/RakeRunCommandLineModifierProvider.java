// Stand-in for the host: the Ruby plug-in's point for changing the environment of rake test runs.
package org.jetbrains.plugins.ruby.tasks.rake.runConfigurations;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;

import java.util.List;
import java.util.Map;

public interface RakeRunCommandLineModifierProvider {
  ExtensionPointName<RakeRunCommandLineModifierProvider> EP_NAME =
    ExtensionPointName.create("org.jetbrains.plugins.ruby.rakeRunCommandLineModifierProvider");

  void processCommandLine(List<? extends SupportedTestFramework> frameworks, Map<String, String> envMap);

  void configureTestFrameworkSupport(@NotNull Map<String, String> envMap, @NotNull Sdk sdk, @Nullable Module module,
                                     @NotNull PathMappingSettings mappingSettings) throws ExecutionException;
}
