/*
 * Keeps the Closure Linter settings as an immutable value. Every change, including the overridden
 * enabled setters, copies the current state into a Builder, alters one value and builds a new
 * instance. The Builder is also how new states are made from scratch.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterState;

import org.jetbrains.annotations.NotNull;

/**
 * The Closure Linter's settings: the gjslint executable, an optional flag file (--flagfile) and extra
 * command-line options. Immutable; the setters of JSLinterState return a copy.
 */
public final class GjsLintState extends JSLinterState<GjsLintState> {
  private final String myExecutablePath;
  private final String myConfigFilePath;
  private final String myExtraOptions;

  /**
   * The constructor is private, so states come only from Builder.build().
   */
  private GjsLintState(boolean enabled, boolean enabledChanged,
                       @NotNull String executablePath, @NotNull String configFilePath, @NotNull String extraOptions) {
    super(enabled, enabledChanged);
    myExecutablePath = executablePath;
    myConfigFilePath = configFilePath;
    myExtraOptions = extraOptions;
  }

  @NotNull
  public String getExecutablePath() {
    return myExecutablePath;
  }

  @NotNull
  public String getConfigFilePath() {
    return myConfigFilePath;
  }

  @NotNull
  public String getExtraOptions() {
    return myExtraOptions;
  }

  @Override
  public GjsLintState setEnabled(boolean enabled) {
    // The builder starts from every field of this state and changes only the flag, so the other
    // four values carry over and this instance stays as it was.
    return new Builder(this).setEnabled(enabled).build();
  }

  @Override
  public GjsLintState setEnabledChanged(boolean enabledChanged) {
    return new Builder(this).setEnabledChanged(enabledChanged).build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GjsLintState)) return false;
    GjsLintState that = (GjsLintState)o;
    // Because the class is final, the instanceof check cannot let a subclass with extra state
    // compare equal.
    return isEnabled() == that.isEnabled() &&
           isEnabledChanged() == that.isEnabledChanged() &&
           myExecutablePath.equals(that.myExecutablePath) &&
           myConfigFilePath.equals(that.myConfigFilePath) &&
           myExtraOptions.equals(that.myExtraOptions);
  }

  @Override
  public int hashCode() {
    // The enabledChanged flag is left out of the hash, which is allowed because equal states agree
    // on everything hashed. Two states that differ only in that flag get the same hash but are not
    // equal.
    int result = myExecutablePath.hashCode();
    result = 31 * result + myConfigFilePath.hashCode();
    result = 31 * result + myExtraOptions.hashCode();
    return 31 * result + (isEnabled() ? 1 : 0);
  }

  public static final class Builder extends JSLinterState.AbstractBuilder<Builder> {
    /**
     * These fields start empty, so a state built from the no-argument builder has empty path,
     * flag-file and option strings, not null ones.
     */
    private String myExecutablePath = "";
    private String myConfigFilePath = "";
    private String myExtraOptions = "";

    public Builder() {
    }

    /**
     * All five values are copied, so calling build() without any setter gives a state equal to the
     * one passed in.
     */
    public Builder(@NotNull GjsLintState state) {
      myEnabled = state.isEnabled();
      myEnabledChanged = state.isEnabledChanged();
      myExecutablePath = state.getExecutablePath();
      myConfigFilePath = state.getConfigFilePath();
      myExtraOptions = state.getExtraOptions();
    }

    @NotNull
    public Builder setExecutablePath(@NotNull String executablePath) {
      myExecutablePath = executablePath;
      return this;
    }

    @NotNull
    public Builder setConfigFilePath(@NotNull String configFilePath) {
      myConfigFilePath = configFilePath;
      return this;
    }

    @NotNull
    public Builder setExtraOptions(@NotNull String extraOptions) {
      myExtraOptions = extraOptions;
      return this;
    }

    @NotNull
    public GjsLintState build() {
      // Each call makes a new state from the builder's current values, so one builder can produce
      // several states.
      return new GjsLintState(myEnabled, myEnabledChanged, myExecutablePath, myConfigFilePath, myExtraOptions);
    }
  }
}
