package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The name path of a doc comment tag (as in "@param {string} foo.bar"), colored as a whole but for
 * the leading asterisks of the lines it spans.
 */
public interface JSDocTagNamepath extends JSElement {
}
