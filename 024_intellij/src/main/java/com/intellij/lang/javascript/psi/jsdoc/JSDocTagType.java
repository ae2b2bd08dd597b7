package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The type of a doc comment tag (the "{string}" of "@param {string} foo"), colored as a whole but
 * for the leading asterisks of the lines it spans.
 */
public interface JSDocTagType extends JSElement {
}
