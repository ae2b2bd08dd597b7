package com.intellij.javascript.protractor;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.util.io.FileUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a Protractor run configuration: the Node.js interpreter (the project's) and the Protractor
 * configuration file. They are never changed in place; a changed copy is built through {@link #toBuilder()}.
 */
public final class ProtractorRunSettings {
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myConfigFilePath;

  private ProtractorRunSettings(@NotNull Builder builder) {
    myInterpreterRef = builder.myInterpreterRef;
    // The path is kept with system-dependent separators, whatever form it was given in.
    myConfigFilePath = FileUtil.toSystemDependentName(builder.myConfigFilePath);
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public String getConfigFileSystemDependentPath() {
    return myConfigFilePath;
  }

  /** A builder holding every value of these settings, so that build() on it gives equal settings. */
  @NotNull
  public Builder toBuilder() {
    Builder builder = new Builder().setConfigFilePath(myConfigFilePath);
    builder.myInterpreterRef = myInterpreterRef;
    return builder;
  }

  /** Defaults: the project's interpreter and no configuration file (""). */
  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myConfigFilePath = "";

    private Builder() {
    }

    @NotNull
    public Builder setConfigFilePath(@NotNull String configFilePath) {
      myConfigFilePath = configFilePath;
      return this;
    }

    @NotNull
    public ProtractorRunSettings build() {
      return new ProtractorRunSettings(this);
    }
  }
}
