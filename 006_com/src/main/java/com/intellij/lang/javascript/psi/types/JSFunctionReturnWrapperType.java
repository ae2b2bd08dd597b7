package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/** A function's return type kept wrapped until it is substituted. */
public interface JSFunctionReturnWrapperType extends JSType {
}
