package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The "assert { ... }" clause of an import: the keyword highlighter colors its "assert".
 */
public interface JSAssertClause extends JSElement {
}
