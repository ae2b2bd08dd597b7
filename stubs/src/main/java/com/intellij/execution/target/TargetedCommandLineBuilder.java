// Stand-in for the host: builds a command line whose executable, parameters, folder and variables may be values known
// on the target only once its environment is prepared.
package com.intellij.execution.target;

import com.intellij.execution.process.LocalPtyOptions;
import com.intellij.execution.target.value.TargetValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers the parts of a command line and wraps plain strings as fixed values. build() copies the
 * parameter list and the variable map, so later edits to the builder do not reach a built command
 * line. A null variable value removes the variable, the charset starts as UTF-8, and the files to
 * delete are only collected here.
 */
public class TargetedCommandLineBuilder {
  private final TargetEnvironmentRequest myRequest;
  private TargetValue<String> myExePath = TargetValue.empty();
  private TargetValue<String> myWorkingDirectory = TargetValue.empty();
  private final List<TargetValue<String>> myParameters = new ArrayList<>();
  private final Map<String, TargetValue<String>> myEnvironment = new LinkedHashMap<>();
  private final Set<File> myFilesToDeleteOnTermination = new LinkedHashSet<>();
  private Charset myCharset = StandardCharsets.UTF_8;
  private LocalPtyOptions myPtyOptions;

  public TargetedCommandLineBuilder(@NotNull TargetEnvironmentRequest request) {
    myRequest = request;
  }

  public @NotNull TargetEnvironmentRequest getRequest() {
    return myRequest;
  }

  public @NotNull TargetValue<String> getExePath() {
    return myExePath;
  }

  public void setExePath(@NotNull TargetValue<String> exePath) {
    myExePath = exePath;
  }

  public void setExePath(@NotNull String exePath) {
    myExePath = TargetValue.fixed(exePath);
  }

  public @NotNull TargetValue<String> getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(@NotNull TargetValue<String> workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myWorkingDirectory = TargetValue.fixed(workingDirectory);
  }

  public @NotNull List<TargetValue<String>> getParameters() {
    return myParameters;
  }

  public void addParameter(@NotNull TargetValue<String> parameter) {
    myParameters.add(parameter);
  }

  public void addParameter(@NotNull String parameter) {
    myParameters.add(TargetValue.fixed(parameter));
  }

  public void addParameters(@NotNull List<String> parameters) {
    for (String parameter : parameters) addParameter(parameter);
  }

  public void addParameters(@NotNull String @NotNull ... parameters) {
    addParameters(List.of(parameters));
  }

  public void addParametersAt(int index, @NotNull List<? extends TargetValue<String>> parameters) {
    myParameters.addAll(index, parameters);
  }

  public void addEnvironmentVariable(@NotNull String name, @Nullable TargetValue<String> value) {
    if (value == null) myEnvironment.remove(name);
    else myEnvironment.put(name, value);
  }

  public void addEnvironmentVariable(@NotNull String name, @Nullable String value) {
    addEnvironmentVariable(name, value == null ? null : TargetValue.fixed(value));
  }

  public @Nullable TargetValue<String> getEnvironmentVariable(@NotNull String name) {
    return myEnvironment.get(name);
  }

  public @NotNull Charset getCharset() {
    return myCharset;
  }

  public void setCharset(@NotNull Charset charset) {
    myCharset = charset;
  }

  public @Nullable LocalPtyOptions getPtyOptions() {
    return myPtyOptions;
  }

  public void setPtyOptions(@Nullable LocalPtyOptions ptyOptions) {
    myPtyOptions = ptyOptions;
  }

  public void addFileToDeleteOnTermination(@NotNull File file) {
    myFilesToDeleteOnTermination.add(file);
  }

  public @NotNull Set<File> getFilesToDeleteOnTermination() {
    return myFilesToDeleteOnTermination;
  }

  public @NotNull TargetedCommandLine build() {
    return new TargetedCommandLine(myExePath, myWorkingDirectory, new ArrayList<>(myParameters), new LinkedHashMap<>(myEnvironment),
                                   myCharset, myPtyOptions);
  }
}
