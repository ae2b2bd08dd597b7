/*
 * Validates npm run settings before a run, throwing RuntimeConfigurationError with a user-facing
 * message for the first problem found: an empty, relative or non-file package.json path, then a
 * run-script command with no script names, then an unusable interpreter.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.project.Project;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class NpmRunConfigurationUtil {

  private NpmRunConfigurationUtil() {
  }

  public static void check(@NotNull Project project, @NotNull NpmRunSettings settings) throws RuntimeConfigurationException {
    final String packageJsonPath = settings.getPackageJsonSystemIndependentPath();
    if (packageJsonPath.isEmpty()) {
      throw new RuntimeConfigurationError("Please specify package.json");
    }
    final File packageJson = new File(packageJsonPath);
    // Relative paths are rejected even when such a file exists, so a bare "package.json" fails
    // this check.
    if (!packageJson.isAbsolute() || !packageJson.isFile()) {
      throw new RuntimeConfigurationError("Please specify package.json correctly");
    }
    if (settings.getCommand() == NpmCommand.RUN_SCRIPT && settings.getScriptNames().isEmpty()) {
      throw new RuntimeConfigurationError("Please specify npm scripts to run");
    }

    // The interpreter reference is resolved for this project and handed to the local interpreter
    // check, which can throw from this method.
    final NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(project);
    NodeJsLocalInterpreter.checkForRunConfiguration(interpreter);
  }
}
