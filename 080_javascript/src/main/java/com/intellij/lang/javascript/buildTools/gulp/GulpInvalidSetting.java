package com.intellij.lang.javascript.buildTools.gulp;

import org.jetbrains.annotations.NotNull;

/**
 * A setting that stops gulp tasks from being listed: its name, its value and what is wrong with it.
 */
public class GulpInvalidSetting {
  private final String myName;
  private final String myValue;
  private final String myErrorMessage;

  public GulpInvalidSetting(@NotNull String name, @NotNull String value, @NotNull String errorMessage) {
    myName = name;
    myValue = value;
    myErrorMessage = errorMessage;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @NotNull
  public String getErrorMessage() {
    return myErrorMessage;
  }
}
