package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVarStatement;

/** The stub of a var, let or const statement: a stub with nothing of its own. */
public interface JSVarStatementStub extends JSStubElement<JSVarStatement> {
}
