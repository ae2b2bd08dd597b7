/*
 * Immutable base for a linter's settings, holding an enabled flag and a flag for an enable toggle
 * not yet written to the inspection. Its fields are final, so the setters return a new subclass
 * state.
 */
package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

public abstract class JSLinterState<T extends JSLinterState<T>> {
  private final boolean myEnabled;
  private final boolean myEnabledChanged;

  protected JSLinterState(boolean enabled, boolean enabledChanged) {
    myEnabled = enabled;
    myEnabledChanged = enabledChanged;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public boolean isEnabledChanged() {
    return myEnabledChanged;
  }

  public abstract T setEnabled(boolean enabled);

  public abstract T setEnabledChanged(boolean enabledChanged);

  protected static abstract class AbstractBuilder<T extends AbstractBuilder<T>> {
    protected boolean myEnabled = false;
    protected boolean myEnabledChanged = false;

    @NotNull
    public T setEnabled(boolean enabled) {
      myEnabled = enabled;
      //noinspection unchecked
      return (T) this;
    }

    @NotNull
    public T setEnabledChanged(boolean enabledChanged) {
      myEnabledChanged = enabledChanged;
      //noinspection unchecked
      return (T) this;
    }
  }
}
