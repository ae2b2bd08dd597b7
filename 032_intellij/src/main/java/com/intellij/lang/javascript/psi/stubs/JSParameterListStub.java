package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSParameterList;

/** The stub of a function's parameter list; the parameters are its child stubs. */
public interface JSParameterListStub extends JSStubElement<JSParameterList> {
}
