/*
 * Puppet true literal expression, with nothing beyond the expression base.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetExpressionTrue extends PsiPuppetExpression {}
