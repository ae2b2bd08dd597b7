package com.intellij.lang.javascript.psi.resolve.context;

/**
 * One step (a call, a property, an index, ...) applied to a type while evaluating an expression.
 */
public interface JSApplyContextElement {
}
