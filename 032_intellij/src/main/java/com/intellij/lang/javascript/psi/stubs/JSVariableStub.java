package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVariable;

/** The stub of a variable or field. */
public interface JSVariableStub<T extends JSVariable> extends JSVariableStubBase<T> {
  /** The variable's name. */
  String getName();
}
