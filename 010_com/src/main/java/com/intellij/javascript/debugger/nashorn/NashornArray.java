package com.intellij.javascript.debugger.nashorn;

import com.jetbrains.debugger.jdi.JdiValueManager;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.ValueType;

/**
 * A script array in the debuggee: a Nashorn object of the array kind that also keeps the length the
 * helper reported for it.
 */
final class NashornArray extends NashornObject {
  private final int length;

  NashornArray(int length, @NotNull ObjectReference objectReference, @Nullable String valueString, @NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager) {
    super(ValueType.ARRAY, objectReference, valueString, threadReference, valueManager);
    this.length = length;
  }

  public int getLength() {
    return length;
  }
}
