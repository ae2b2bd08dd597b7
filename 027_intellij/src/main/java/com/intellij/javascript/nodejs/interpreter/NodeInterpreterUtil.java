/*
 * Validates Node.js interpreters and maps file paths between the local Windows side and a WSL
 * interpreter's Linux side, leaving paths untouched for any other interpreter kind. Validation
 * goes through validateAndGetErrorMessage, and the run-configuration check and the execution-time
 * getter each turn its message into their own exception type.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.text.SemVer;

import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInterpreterUtil {
  private NodeInterpreterUtil() {
  }

  /**
   * A null interpreter always yields the fixed prompt message; otherwise the interpreter's own
   * validate result is passed through, where null means no error was found.
   */
  @Contract("null -> !null")
  public static @Nullable String validateAndGetErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    if (interpreter == null) {
      return "Please specify Node.js interpreter";
    }
    return interpreter.validate(null);
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    String errorMessage = validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }

  /**
   * @deprecated Use {@link #convertLocalPathToRemote(String, NodeJsInterpreter)}
   */
  @Deprecated
  public static @NotNull String convertPath(@NotNull String path, @Nullable NodeJsInterpreter interpreter) {
    return convertLocalPathToRemote(path, interpreter);
  }

  /**
   * For a WSL interpreter the distribution must be set, or requireNonNull throws. When the
   * distribution can map the path, its result wins. An unmappable path starting with two
   * backslashes is returned as given, and any other unmappable path only has its separators turned
   * to forward slashes, so C:\a\b would become C:/a/b.
   */
  public static @NotNull String convertLocalPathToRemote(@NotNull String path, @Nullable NodeJsInterpreter interpreter) {
    if (interpreter instanceof WslNodeInterpreter) {
      WSLDistribution distribution = Objects.requireNonNull(((WslNodeInterpreter)interpreter).getDistribution());
      String wslPath = distribution.getWslPath(path);
      if (wslPath != null) {
        return wslPath;
      }
      else if (path.startsWith("\\\\")) {
        // UNC network paths (\\ip\share) are returned unchanged
      }
      else {
        return FileUtil.toSystemIndependentName(path);
      }
    }
    return path;
  }

  /**
   * Works like convertLocalPathToRemote in the other direction, but with no fallback step: a path
   * the distribution cannot map back to Windows is returned unchanged, separators included.
   */
  public static @NotNull String convertRemotePathToLocal(@NotNull String path, @Nullable NodeJsInterpreter interpreter) {
    if (interpreter instanceof WslNodeInterpreter) {
      WSLDistribution distribution = Objects.requireNonNull(((WslNodeInterpreter)interpreter).getDistribution());
      String wslPath = distribution.getWindowsPath(path);
      if (wslPath != null) {
        return wslPath;
      }
    }
    return path;
  }

  public static @NotNull NodeJsInterpreter getValidInterpreterOrThrow(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    String error = validateAndGetErrorMessage(interpreter);
    if (error != null) {
      throw new InvalidNodeInterpreter(error);
    }
    // Non-null here because a null interpreter always produces an error message above.
    return interpreter;
  }

  /**
   * Converts a local path to the name used with the given interpreter.
   * For WSL interpreters the path is made system-independent; otherwise it is returned unchanged.
   */
  public static @NotNull String toRemoteName(@NotNull String path, @Nullable NodeJsInterpreter interpreter) {
    if (interpreter instanceof WslNodeInterpreter) {
      return FileUtil.toSystemIndependentName(path);
    }
    return path;
  }

  // NODE_OPTIONS is treated as supported starting with Node.js 8.0.0
  public static boolean supportsNodeOptions(@NotNull SemVer nodeVersion) {
    // For example, 8.0.0 or 10.2.1 returns true, while 7.10.1 returns false.
    return nodeVersion.isGreaterOrEqualThan(8, 0, 0);
  }

  public static class InvalidNodeInterpreter extends ExecutionException {
    public InvalidNodeInterpreter(String message) {
      super(message);
    }
  }
}
