/*
 * Puppet braced block of resource contents by class name. It declares no accessors.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;

public interface PsiPuppetBracedResourceByClassnameContentsBlock extends PsiElement {}
