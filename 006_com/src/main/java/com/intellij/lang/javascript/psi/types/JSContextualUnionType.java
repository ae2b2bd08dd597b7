package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A union of the types an expression may be expected to have in its context (shown with "|").
 */
public interface JSContextualUnionType extends JSType {
}
