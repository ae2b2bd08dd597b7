/*
 * Method type PSI giving a non-null signature and the method type variable symbols it declares, as
 * a non-null list.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsMethodTypeElement extends PsiElement {
  @NotNull RbsMethodTypeSignature getTypeSignature();

  @NotNull List<RbsMethodTypeVariableSymbol> getTypeVariableSymbols();
}
