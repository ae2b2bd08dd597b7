package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/**
 * An export alias that is also a qualified named element.
 */
public interface ES6ExportSpecifierAlias extends ES6ImportExportSpecifierAlias, JSQualifiedNamedElement {
}
