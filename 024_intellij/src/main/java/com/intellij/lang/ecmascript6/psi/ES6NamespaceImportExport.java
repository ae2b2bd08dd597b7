package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The "* as name" part of an import or export: the keyword highlighter colors its "as".
 */
public interface ES6NamespaceImportExport extends JSElement {
}
