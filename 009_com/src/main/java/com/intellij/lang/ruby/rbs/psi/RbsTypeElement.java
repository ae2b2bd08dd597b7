/*
 * Base PSI for type nodes, giving each a nullable type signature.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface RbsTypeElement extends PsiElement {
  @Nullable RbsTypeSignature getTypeSignature();
}
