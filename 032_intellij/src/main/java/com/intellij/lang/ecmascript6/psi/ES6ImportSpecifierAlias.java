package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/** The alias of an import specifier: the local name after "as". */
public interface ES6ImportSpecifierAlias extends ES6ImportExportSpecifierAlias, JSQualifiedNamedElement {
}
