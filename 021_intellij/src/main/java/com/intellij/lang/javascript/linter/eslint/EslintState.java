/*
 * ESLint settings as a value object. To change one, copy the state into a Builder, set the new
 * value and build a new state; setEnabled and setEnabledChanged do exactly this. equals and
 * hashCode cover the enabled flag and the six settings but not enabledChanged, so two states that
 * differ only in that flag are equal.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.linter.JSLinterState;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * ESLint settings: the Node interpreter, the ESLint package, an optional custom config file, an
 * additional rules directory and extra command-line options. Immutable; built with {@link Builder}.
 */
public final class EslintState extends JSLinterState<EslintState> {
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myEslintPackagePath;
  private final boolean myCustomConfigFileUsed;
  private final String myCustomConfigFilePath;
  private final String myAdditionalRulesDirPath;
  private final String myExtraOptions;

  /**
   * Private, so states come only from Builder.build, which passes the enabled flags separately to
   * the base constructor. Later setter calls on the builder reassign the builder's own fields and
   * leave this state as it is.
   */
  private EslintState(@NotNull Builder builder, boolean enabled, boolean enabledChanged) {
    super(enabled, enabledChanged);
    myInterpreterRef = builder.myInterpreterRef;
    myEslintPackagePath = builder.myEslintPackagePath;
    myCustomConfigFileUsed = builder.myCustomConfigFileUsed;
    myCustomConfigFilePath = builder.myCustomConfigFilePath;
    myAdditionalRulesDirPath = builder.myAdditionalRulesDirPath;
    myExtraOptions = builder.myExtraOptions;
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public String getEslintPackagePath() {
    return myEslintPackagePath;
  }

  public boolean isCustomConfigFileUsed() {
    return myCustomConfigFileUsed;
  }

  @NotNull
  public String getCustomConfigFilePath() {
    return myCustomConfigFilePath;
  }

  @NotNull
  public String getAdditionalRulesDirPath() {
    return myAdditionalRulesDirPath;
  }

  @NotNull
  public String getExtraOptions() {
    return myExtraOptions;
  }

  @Override
  public EslintState setEnabled(boolean enabled) {
    // Returns a new state and leaves this one unchanged. Because the builder copies every field,
    // the other settings carry over: a disabled state with package path "x" becomes an enabled
    // state with package path "x".
    return new Builder(this).setEnabled(enabled).build();
  }

  @Override
  public EslintState setEnabledChanged(boolean enabledChanged) {
    // Like setEnabled, this copies all other settings into the new state.
    return new Builder(this).setEnabledChanged(enabledChanged).build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The classes are compared with getClass, so only exact EslintState instances can be equal.
    if (o == null || getClass() != o.getClass()) return false;
    EslintState state = (EslintState)o;
    // Leaving out enabledChanged makes a state equal to its copy after setEnabledChanged. The
    // fields are compared with equals directly, since the builder's @NotNull setters require
    // non-null values.
    return isEnabled() == state.isEnabled() &&
           myCustomConfigFileUsed == state.myCustomConfigFileUsed &&
           myInterpreterRef.equals(state.myInterpreterRef) &&
           myEslintPackagePath.equals(state.myEslintPackagePath) &&
           myCustomConfigFilePath.equals(state.myCustomConfigFilePath) &&
           myAdditionalRulesDirPath.equals(state.myAdditionalRulesDirPath) &&
           myExtraOptions.equals(state.myExtraOptions);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal states get equal hashes.
    return Objects.hash(isEnabled(), myInterpreterRef, myEslintPackagePath, myCustomConfigFileUsed, myCustomConfigFilePath,
                        myAdditionalRulesDirPath, myExtraOptions);
  }

  /** Starts from the project interpreter, empty paths and no extra options. */
  public static final class Builder extends JSLinterState.AbstractBuilder<Builder> {
    /**
     * fromXml replaces this project reference only when the saved interpreter attribute is
     * non-empty.
     */
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myEslintPackagePath = "";
    private boolean myCustomConfigFileUsed = false;
    private String myCustomConfigFilePath = "";
    private String myAdditionalRulesDirPath = "";
    private String myExtraOptions = "";

    public Builder() {
    }

    /**
     * Copies every field, including the enabled flags, so building without any setter call gives a
     * state equal to the source.
     */
    public Builder(@NotNull EslintState state) {
      // myEnabled and myEnabledChanged are inherited from AbstractBuilder, because this class does
      // not declare them.
      myEnabled = state.isEnabled();
      myEnabledChanged = state.isEnabledChanged();
      myInterpreterRef = state.myInterpreterRef;
      myEslintPackagePath = state.myEslintPackagePath;
      myCustomConfigFileUsed = state.myCustomConfigFileUsed;
      myCustomConfigFilePath = state.myCustomConfigFilePath;
      myAdditionalRulesDirPath = state.myAdditionalRulesDirPath;
      myExtraOptions = state.myExtraOptions;
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      // Each setter returns this builder so that calls can be chained.
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setEslintPackagePath(@NotNull String eslintPackagePath) {
      myEslintPackagePath = eslintPackagePath;
      return this;
    }

    @NotNull
    public Builder setCustomConfigFileUsed(boolean customConfigFileUsed) {
      myCustomConfigFileUsed = customConfigFileUsed;
      return this;
    }

    @NotNull
    public Builder setCustomConfigFilePath(@NotNull String customConfigFilePath) {
      myCustomConfigFilePath = customConfigFilePath;
      return this;
    }

    @NotNull
    public Builder setAdditionalRulesDirPath(@NotNull String additionalRulesDirPath) {
      myAdditionalRulesDirPath = additionalRulesDirPath;
      return this;
    }

    @NotNull
    public Builder setExtraOptions(@NotNull String extraOptions) {
      myExtraOptions = extraOptions;
      return this;
    }

    @NotNull
    public EslintState build() {
      // Each call makes a new state from the builder's current values, so one builder can build
      // several states.
      return new EslintState(this, myEnabled, myEnabledChanged);
    }
  }
}
