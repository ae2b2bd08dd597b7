package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A type that stands for a piece of code (a call, a `new`, a range of a file).
 */
public interface JSCodeBasedType extends JSType {
}
