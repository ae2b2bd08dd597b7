/*
 * Represents a script function value for the debugger: it behaves as a NashornObject of type
 * FUNCTION, but reports no source position, has no scopes and resolves straight to itself.
 */
package com.intellij.javascript.debugger.nashorn;

import com.intellij.util.ThreeState;
import com.jetbrains.debugger.jdi.JdiValueManager;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.values.FunctionValue;
import org.jetbrains.debugger.values.ValueType;

final class NashornFunction extends NashornObject implements FunctionValue {
  public NashornFunction(@NotNull ObjectReference objectReference, @Nullable String valueString, @NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager) {
    super(ValueType.FUNCTION, objectReference, valueString, threadReference, valueManager);
  }

  @Override
  public int getOpenParenLine() {
    // -1 serves as the "no position" value for both line and column.
    return -1;
  }

  @Override
  public int getOpenParenColumn() {
    return -1;
  }

  @Nullable
  @Override
  public Scope[] getScopes() {
    return null;
  }

  @NotNull
  @Override
  public ThreeState hasScopes() {
    // NO agrees with getScopes returning null.
    return ThreeState.NO;
  }

  @NotNull
  @Override
  public Promise<FunctionValue> resolve() {
    // The value is already complete, so resolving wraps it in an already-fulfilled promise without
    // any remote call.
    return Promise.resolve(this);
  }
}
