package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * An ActionScript import statement.
 */
public interface JSImportStatement extends JSElement {
}
