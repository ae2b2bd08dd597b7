package com.intellij.lang.javascript.psi;

import com.intellij.util.Function;

/**
 * A transformation applied to a type and, through transformTypeHierarchy, to every type it is made of.
 */
public interface JSRecursiveTypeTransformer extends Function<JSType, JSType> {
}
