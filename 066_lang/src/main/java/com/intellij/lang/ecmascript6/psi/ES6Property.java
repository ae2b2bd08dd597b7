package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;

import org.jetbrains.annotations.Nullable;

/**
 * tryGetComputedPropertyName may return null, so check it before use.
 */
public interface ES6Property extends JSProperty {


  @Nullable
  JSExpression tryGetComputedPropertyName();

  /** The element that names the property, or null. */
  @Nullable
  com.intellij.psi.PsiElement getNameIdentifier();

  /** Whether one reference is both name and value, as in {name}. */
  boolean isShorthanded();

  /** The reference of the property's name to the member it implements, or null where the name refers to nothing. */
  default @Nullable com.intellij.psi.PsiPolyVariantReference getPropertyNameReference() {
    return null;
  }
}
