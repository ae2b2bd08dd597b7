package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A tag (`@param`, `@type`, ...) of a JSDoc comment.
 */
public interface JSDocTag extends JSElement {
}
