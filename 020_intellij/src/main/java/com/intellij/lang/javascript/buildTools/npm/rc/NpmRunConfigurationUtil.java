/*
 * Validates npm run settings and a Node.js interpreter path, throwing a RuntimeConfigurationError
 * with a user-facing message at the first check that fails. The checks run in a fixed order: the
 * package.json path, then the script names for run-script commands, then the interpreter path.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class NpmRunConfigurationUtil {

  private NpmRunConfigurationUtil() {
  }

  public static void check(@NotNull NpmRunSettings settings, @NotNull String nodeInterpreterPath) throws RuntimeConfigurationException {
    String packageJsonPath = settings.getPackageJsonPath();
    if (packageJsonPath.isEmpty()) {
      throw new RuntimeConfigurationError("Please specify package.json");
    }

    File packageJson = new File(packageJsonPath);
    // A relative path such as "app/package.json" is rejected here even if that file exists,
    // because only absolute paths to regular files pass.
    if (!packageJson.isAbsolute() || !packageJson.isFile()) {
      throw new RuntimeConfigurationError("Please specify package.json correctly");
    }

    if (settings.getCommand() == NpmCommand.RUN_SCRIPT && settings.getScriptNames().isEmpty()) {
      throw new RuntimeConfigurationError("Please specify npm scripts to run");
    }

    if (nodeInterpreterPath.isEmpty()) {
      throw new RuntimeConfigurationError("Please specify Node.js interpreter");
    }

    File nodeInterpreter = new File(nodeInterpreterPath);
    if (!nodeInterpreter.isAbsolute() || !nodeInterpreter.isFile()) {
      throw new RuntimeConfigurationError("Please specify Node.js interpreter correctly");
    }
  }
}
