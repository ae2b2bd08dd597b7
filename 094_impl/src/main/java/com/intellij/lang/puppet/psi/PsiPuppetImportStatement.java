/*
 * Import statement node, typed as an expression and declaring no accessors of its own.
 */
package com.intellij.lang.puppet.psi;


public interface PsiPuppetImportStatement extends PsiPuppetExpression {}
