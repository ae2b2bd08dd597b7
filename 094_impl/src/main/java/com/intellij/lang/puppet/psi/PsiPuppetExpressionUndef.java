/*
 * Puppet undef literal expression, with no accessors of its own.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetExpressionUndef extends PsiPuppetExpression {}
