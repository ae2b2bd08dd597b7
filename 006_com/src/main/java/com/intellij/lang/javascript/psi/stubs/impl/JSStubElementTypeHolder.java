package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.Nullable;

/** A type kept in a stub, turned back into a type on request. */
public interface JSStubElementTypeHolder {
  @Nullable
  JSType getJSType();
}
