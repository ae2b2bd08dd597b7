package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A conditional compilation variable ('CONFIG::debug') written in an attribute list.
 */
public interface JSConditionalCompileVariableReference extends JSElement {
}
