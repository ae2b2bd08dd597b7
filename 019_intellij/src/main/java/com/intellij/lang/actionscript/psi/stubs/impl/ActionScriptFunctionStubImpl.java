package com.intellij.lang.actionscript.psi.stubs.impl;

import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stub of an ActionScript function. Beside what every function stub keeps, it tells whether the
 * function's name is qualified (a declaration named a.b.foo).
 */
public abstract class ActionScriptFunctionStubImpl extends JSStubBase<ActionScriptFunctionImpl> implements JSFunctionStub<ActionScriptFunctionImpl> {
  protected ActionScriptFunctionStubImpl(ActionScriptFunctionImpl psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  /** Whether the name follows a dot, as in a declaration named a.b.foo. */
  public abstract boolean hasQualifiedName();
}
