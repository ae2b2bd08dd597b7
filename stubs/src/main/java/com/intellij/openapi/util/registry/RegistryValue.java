// Stand-in for the host: one registry setting.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String myKey;
  private String myValue;

  public RegistryValue(@NotNull String key) {
    myKey = key;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(myValue);
  }

  public void setValue(boolean value) {
    myValue = Boolean.toString(value);
  }

  public int asInteger() {
    try {
      return myValue == null ? 0 : Integer.parseInt(myValue.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The stored text; empty when nothing is set. */
  public @NotNull String asString() {
    return myValue == null ? "" : myValue;
  }

  public void setValue(@NotNull String value) {
    myValue = value;
  }

  /** Sets the value until the disposable is disposed, then puts the previous one back. */
  public void setValue(boolean value, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    String previous = myValue;
    setValue(value);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myValue = previous);
  }

  public void resetToDefault() {
    myValue = null;
  }
}
