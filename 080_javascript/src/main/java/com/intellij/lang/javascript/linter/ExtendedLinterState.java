package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs a linter state with an enabled flag. Two instances are equal only when both the flag and
 * the state are equal.
 */
public class ExtendedLinterState<T extends JSLinterState> {
  private final boolean myEnabled;
  private final T myState;

  public ExtendedLinterState(boolean enabled, T state) {
    myEnabled = enabled;
    myState = state;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  @NotNull
  public T getState() {
    return myState;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final ExtendedLinterState state = (ExtendedLinterState)o;

    if (myEnabled != state.myEnabled) return false;
    // myState is dereferenced here and in hashCode, so a null state makes both throw.
    if (!myState.equals(state.myState)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myEnabled ? 1 : 0;
    result = 31 * result + myState.hashCode();
    return result;
  }

  public static <T extends JSLinterState> ExtendedLinterState<T> create(boolean enabled, T state) {
    return new ExtendedLinterState<>(enabled, state);
  }
}
