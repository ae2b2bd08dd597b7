package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import org.jetbrains.annotations.Nullable;

/** A variable or a field of a class: the base of variables, constants, fields and parameters. */
public interface JSFieldVariable extends JSQualifiedNamedElement, JSInitializerOwner, JSAttributeListOwner, PsiNameIdentifierOwner, JSTypeOwner, JSTypeDeclarationOwner {
  /** True for a const declaration. */
  boolean isConst();

  /** True for a variable declared in a function or block. */
  boolean isLocal();

  /** The declared type, or null. */
  @Nullable
  PsiElement getTypeElement();

  /** The variable's type, declared or inferred, or null. */
  @Nullable
  JSType getType();

  /** True for let and const, which are scoped to their block. */
  boolean hasBlockScope();

  /** The initializer's text where it is a literal or a reference, otherwise null. */
  @Nullable
  String getLiteralOrReferenceInitializerText();

  /** The initializer, taken from the stub where there is one, or null. */
  @Nullable
  JSExpression getInitializerOrStub();
}
