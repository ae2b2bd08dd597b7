/*
 * Primitive-type node, an optional target of a cast; adds no members.
 */
package com.intellij.plugins.drools.lang.psi;

import com.intellij.psi.PsiElement;

public interface DroolsPrimitiveType extends PsiElement {}
