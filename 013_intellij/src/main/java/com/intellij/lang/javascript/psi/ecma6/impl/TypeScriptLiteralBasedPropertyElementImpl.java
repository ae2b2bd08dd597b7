package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A property named by a string literal (a literal type, an enum value, a key expression): the name,
 * and the element that holds the literal, which stands in as parent and navigation target.
 */
public class TypeScriptLiteralBasedPropertyElementImpl extends FakePsiElement
  implements com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralBasedPropertyElement {
  private final @NotNull String myName;
  private final @NotNull PsiElement myLiteralOwner;

  public TypeScriptLiteralBasedPropertyElementImpl(@NotNull String name, @NotNull PsiElement literalOwner) {
    myName = name;
    myLiteralOwner = literalOwner;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull PsiElement getParent() {
    return myLiteralOwner;
  }

  @Override
  public @NotNull PsiElement getNavigationElement() {
    return myLiteralOwner;
  }
}
