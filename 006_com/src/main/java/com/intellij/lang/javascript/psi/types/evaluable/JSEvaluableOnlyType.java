package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.types.JSEvaluableType;

/**
 * A type that has no meaning of its own: it only stands for the type that evaluating it gives.
 */
public interface JSEvaluableOnlyType extends JSEvaluableType {
}
