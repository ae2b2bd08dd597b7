package com.intellij.lang.javascript.psi;

/** A method written in an object literal: { f() {} }. */
public interface JSFunctionProperty extends JSFunction, JSProperty {
  /** As the function tells. */
  @Override
  boolean isGetProperty();

  @Override
  boolean isSetProperty();

  /** The name of the method, as the function finds it. */
  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return JSFunction.super.getNameIdentifier();
  }
}
