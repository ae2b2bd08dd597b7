/*
 * Exposes an RBS class alias node as its annotations and the class names it holds.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsClassAlias extends PsiElement {

  @NotNull
  List<RbsAnnotation> getAnnotationList();

  @NotNull
  List<RbsClassName> getClassNameList();
}
