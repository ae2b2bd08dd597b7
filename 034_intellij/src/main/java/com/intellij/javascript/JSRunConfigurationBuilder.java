/*
 * Extension point through which plugins supply named builders that find an existing run
 * configuration or create a new one for a file. getForName scans the builders registered for a
 * project and returns the first whose name matches exactly, or null.
 */
package com.intellij.javascript;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSRunConfigurationBuilder {

  ExtensionPointName<JSRunConfigurationBuilder> EXTENSION_POINT_NAME = ExtensionPointName.create("JavaScript.runConfigurationBuilder");

  @Nullable
  static JSRunConfigurationBuilder getForName(@NotNull String name, @NotNull Project project) {
    // Names are compared case-sensitively, and with duplicate names the first in registration
    // order is returned.
    return Arrays.stream(EXTENSION_POINT_NAME.getExtensions(project))
      .filter(t -> t.getName().equals(name))
      .findFirst()
      .orElse(null);
  }

  @NotNull String getName();

  /**
   * May return null, which callers can take as a cue to call createRunConfiguration.
   */
  @Nullable
  RunnerAndConfigurationSettings findSimilarRunConfiguration(@Nullable VirtualFile file,
                                                             @Nullable String nodeParameters,
                                                             @NotNull Map<String, Object> builderParameters);

  /**
   * Unlike the lookup, this must always return settings.
   */
  @NotNull
  RunnerAndConfigurationSettings createRunConfiguration( @NotNull String configurationName,
                                                         @Nullable VirtualFile file,
                                                         @Nullable String nodeParameters,
                                                         @NotNull Map<String, Object> builderParameters);

}
