// Stand-in for the host: checks of program run settings.
package com.intellij.execution.util;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The working-directory check here accepts every configuration and never throws.
 */
public class ProgramParametersUtil {
  public static void checkWorkingDirectoryExist(@NotNull CommonProgramRunConfigurationParameters configuration, @NotNull Project project,
                                                @Nullable Module module) throws RuntimeConfigurationException {
  }
}
