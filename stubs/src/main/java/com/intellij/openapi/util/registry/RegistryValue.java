// Stand-in for the host: one registry setting.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String myKey;
  private String myValue;
  private final java.util.List<RegistryValueListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public RegistryValue(@NotNull String key) {
    myKey = key;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(myValue);
  }

  public void setValue(boolean value) {
    myValue = Boolean.toString(value);
    for (RegistryValueListener listener : myListeners) listener.afterValueChanged(this);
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
    for (RegistryValueListener listener : myListeners) listener.afterValueChanged(this);
  }

  /** Sets the value until the disposable is disposed, then puts the previous one back. */
  public void setValue(boolean value, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    String previous = myValue;
    setValue(value);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myValue = previous);
  }

  /** Tells the listener of every later change of this value, until the disposable is disposed. */
  public void addListener(@NotNull RegistryValueListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    myListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public void resetToDefault() {
    myValue = null;
  }
}
