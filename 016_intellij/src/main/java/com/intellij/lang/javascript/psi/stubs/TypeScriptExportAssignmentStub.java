package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;

/** The stub of an export assignment. */
public interface TypeScriptExportAssignmentStub extends JSStubElement<TypeScriptExportAssignment> {
}
