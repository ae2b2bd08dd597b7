/*
 * Marker type for a heredoc expression node; it adds nothing to PsiPuppetExpression.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetHeredocExpression extends PsiPuppetExpression {}
