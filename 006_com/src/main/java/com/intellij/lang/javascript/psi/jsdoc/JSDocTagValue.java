package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The value of a JSDoc tag: the type, name or reference written after the tag name.
 */
public interface JSDocTagValue extends JSElement {
}
