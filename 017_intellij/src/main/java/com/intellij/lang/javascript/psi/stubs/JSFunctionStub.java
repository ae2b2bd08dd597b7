package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;

/** The stub of a function, holding the namespace computed for it when the stub was built. */
public interface JSFunctionStub<T extends JSFunction> extends JSFunctionStubBase<T> {
  JSNamespace getJSNamespace();
}
