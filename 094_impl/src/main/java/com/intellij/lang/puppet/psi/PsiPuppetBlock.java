/*
 * Base type for Puppet block nodes, which other block interfaces extend.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;

public interface PsiPuppetBlock extends PsiElement {}
