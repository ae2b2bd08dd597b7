/*
 * Stub for export declarations, adding nothing beyond the base JavaScript stub interface.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

public interface ES6ExportDeclarationStub extends JSStubElement<ES6ExportDeclaration> {
}
