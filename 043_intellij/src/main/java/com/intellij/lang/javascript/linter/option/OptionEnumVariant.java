package com.intellij.lang.javascript.linter.option;

import org.jetbrains.annotations.NotNull;

/**
 * One allowed value of an option that takes one of a fixed set of values. The value is what the linter reads; the
 * description is what the settings page shows.
 */
public class OptionEnumVariant<T> {
  @NotNull private final T myValue;
  @NotNull private final String myDescription;

  public OptionEnumVariant(@NotNull T value, @NotNull String description) {
    myValue = value;
    myDescription = description;
  }

  @NotNull
  public T getValue() {
    return myValue;
  }

  @Override
  public String toString() {
    return myDescription;
  }
}
