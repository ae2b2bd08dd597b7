/*
 * Stub for export default statements; it declares no members beyond the base JavaScript stub.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

public interface ES6ExportDefaultAssignmentStub extends JSStubElement<ES6ExportDefaultAssignment> {
}
