/*
 * Puppet numeric literal expression. It has no accessors of its own.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetExpressionNumeric extends PsiPuppetExpression {}
