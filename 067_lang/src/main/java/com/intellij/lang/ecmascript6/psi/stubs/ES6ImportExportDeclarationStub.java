package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

/** The stub of an import or export declaration. */
public interface ES6ImportExportDeclarationStub<T extends ES6ImportExportDeclaration> extends JSStubElement<T> {
}
