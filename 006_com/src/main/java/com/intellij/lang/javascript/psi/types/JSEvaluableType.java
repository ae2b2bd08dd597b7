package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A type that is worked out from code when it is substituted.
 */
public interface JSEvaluableType extends JSType {
}
