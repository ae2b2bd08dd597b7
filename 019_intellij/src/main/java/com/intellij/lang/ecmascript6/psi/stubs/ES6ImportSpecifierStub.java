package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;

/** The stub of an import specifier: an import or export specifier stub with nothing of its own. */
public interface ES6ImportSpecifierStub extends ES6ImportExportSpecifierStub<ES6ImportSpecifier> {
}
