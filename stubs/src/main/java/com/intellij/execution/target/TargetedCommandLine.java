// Stand-in for the host: a command line built for a target; its values are read on the target side.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.LocalPtyOptions;
import com.intellij.execution.target.value.TargetValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the values copied by the builder and resolves each one on the target side, waiting up to
 * thirty seconds per value. A failed or timed-out value becomes an ExecutionException, and an
 * executable that resolves to null fails. Parameters or variables that resolve to null are
 * dropped.
 */
public class TargetedCommandLine {
  private static final int RESOLVE_TIMEOUT_MS = 30_000;

  private final TargetValue<String> myExePath;
  private final TargetValue<String> myWorkingDirectory;
  private final List<TargetValue<String>> myParameters;
  private final Map<String, TargetValue<String>> myEnvironment;
  private final Charset myCharset;
  private final LocalPtyOptions myPtyOptions;

  TargetedCommandLine(@NotNull TargetValue<String> exePath,
                      @NotNull TargetValue<String> workingDirectory,
                      @NotNull List<TargetValue<String>> parameters,
                      @NotNull Map<String, TargetValue<String>> environment,
                      @NotNull Charset charset,
                      @Nullable LocalPtyOptions ptyOptions) {
    myExePath = exePath;
    myWorkingDirectory = workingDirectory;
    myParameters = parameters;
    myEnvironment = environment;
    myCharset = charset;
    myPtyOptions = ptyOptions;
  }

  public @NotNull Charset getCharset() {
    return myCharset;
  }

  public @Nullable LocalPtyOptions getPtyOptions() {
    return myPtyOptions;
  }

  /** The executable and the parameters as the target sees them; fails when one of them cannot be resolved. */
  public @NotNull List<String> collectCommandsSynchronously() throws ExecutionException {
    String exePath = resolve(myExePath);
    if (exePath == null) throw new ExecutionException("Executable is not specified");
    List<String> commands = new ArrayList<>();
    commands.add(exePath);
    for (TargetValue<String> parameter : myParameters) {
      String value = resolve(parameter);
      if (value != null) commands.add(value);
    }
    return commands;
  }

  public @Nullable String getWorkingDirectory() throws ExecutionException {
    return resolve(myWorkingDirectory);
  }

  /** The variables as the target sees them. */
  public @NotNull Map<String, String> getEnvironmentVariables() throws ExecutionException {
    Map<String, String> result = new LinkedHashMap<>();
    for (Map.Entry<String, TargetValue<String>> entry : myEnvironment.entrySet()) {
      String value = resolve(entry.getValue());
      if (value != null) result.put(entry.getKey(), value);
    }
    return result;
  }

  /** The command as shown to the user: the commands joined by spaces, quoted where they hold a space. */
  public @NotNull String getCommandPresentation(@NotNull TargetEnvironment environment) throws ExecutionException {
    List<String> quoted = new ArrayList<>();
    for (String command : collectCommandsSynchronously()) {
      quoted.add(command.contains(" ") ? "\"" + command + "\"" : command);
    }
    return String.join(" ", quoted);
  }

  private static @Nullable String resolve(@NotNull TargetValue<String> value) throws ExecutionException {
    try {
      return value.getTargetValue().blockingGet(RESOLVE_TIMEOUT_MS);
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot resolve a value of the command line: " + e.getMessage(), e);
    }
  }
}
