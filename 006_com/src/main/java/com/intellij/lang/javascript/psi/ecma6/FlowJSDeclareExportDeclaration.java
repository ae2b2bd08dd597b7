package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A Flow {@code declare export} declaration: it exports a declared type, not a value.
 */
public interface FlowJSDeclareExportDeclaration extends JSElement {
}
