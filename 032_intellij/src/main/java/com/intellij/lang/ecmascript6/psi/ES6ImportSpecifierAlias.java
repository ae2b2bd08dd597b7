package com.intellij.lang.ecmascript6.psi;

/** The alias of an import specifier: the local name after "as". */
public interface ES6ImportSpecifierAlias extends ES6ImportExportSpecifierAlias {
}
