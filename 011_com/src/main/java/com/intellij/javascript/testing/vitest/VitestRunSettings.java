package com.intellij.javascript.testing.vitest;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.openapi.util.io.FileUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a Vitest run configuration stores: the interpreter and its options, the Vitest package, the config file, the
 * working directory, Vitest's own options, the environment and the scope. Immutable; copies are made through
 * {@link #builder()}.
 */
public final class VitestRunSettings {
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myNodeOptions;
  private final NodePackage myVitestPackage;
  private final String myConfigFilePath;
  private final String myWorkingDir;
  private final String myVitestOptions;
  private final EnvironmentVariablesData myEnvData;
  private final JsTestRunScope myScope;

  private VitestRunSettings(@NotNull Builder builder) {
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    myVitestPackage = builder.myVitestPackage;
    // Paths are kept system-independent; callers convert them for display or for the command line.
    myConfigFilePath = FileUtil.toSystemIndependentName(builder.myConfigFilePath);
    myWorkingDir = FileUtil.toSystemIndependentName(builder.myWorkingDir);
    myVitestOptions = builder.myVitestOptions;
    myEnvData = builder.myEnvData;
    myScope = builder.myScope;
  }

  public @NotNull NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  public @NotNull String getNodeOptions() {
    return myNodeOptions;
  }

  /** The package chosen by the user; null when it is to be found in the project. */
  public @Nullable NodePackage getVitestPackage() {
    return myVitestPackage;
  }

  public @NotNull String getConfigFilePath() {
    return myConfigFilePath;
  }

  public @NotNull String getWorkingDir() {
    return myWorkingDir;
  }

  public @NotNull String getVitestOptions() {
    return myVitestOptions;
  }

  public @NotNull EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  public @NotNull JsTestRunScope getScope() {
    return myScope;
  }

  /** A builder preloaded with these settings, for a modified copy. */
  public @NotNull Builder builder() {
    Builder builder = new Builder();
    builder.setInterpreterRef(myInterpreterRef);
    builder.setNodeOptions(myNodeOptions);
    builder.setVitestPackage(myVitestPackage);
    builder.setConfigFilePath(myConfigFilePath);
    builder.setWorkingDir(myWorkingDir);
    builder.setVitestOptions(myVitestOptions);
    builder.setEnvData(myEnvData);
    builder.setScope(myScope);
    return builder;
  }

  /** Defaults: the project interpreter, no package chosen, empty strings and paths, all tests. */
  public static final class Builder {
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myNodeOptions = "";
    private NodePackage myVitestPackage;
    private String myConfigFilePath = "";
    private String myWorkingDir = "";
    private String myVitestOptions = "";
    private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
    private JsTestRunScope myScope = new JsTestRunScope.Builder().build();

    public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
    }

    public void setNodeOptions(@NotNull String nodeOptions) {
      myNodeOptions = nodeOptions;
    }

    public void setVitestPackage(@Nullable NodePackage vitestPackage) {
      myVitestPackage = vitestPackage;
    }

    public void setConfigFilePath(@NotNull String configFilePath) {
      myConfigFilePath = configFilePath;
    }

    public void setWorkingDir(@NotNull String workingDir) {
      myWorkingDir = workingDir;
    }

    public @NotNull String getVitestOptions() {
      return myVitestOptions;
    }

    public void setVitestOptions(@NotNull String vitestOptions) {
      myVitestOptions = vitestOptions;
    }

    public void setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
    }

    public void setScope(@NotNull JsTestRunScope scope) {
      myScope = scope;
    }

    public @NotNull VitestRunSettings build() {
      return new VitestRunSettings(this);
    }
  }
}
