package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;

/** A module implied by a file that stands for the real module declaration. */
public interface TypeScriptImplicitModule extends JSElement, com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner {
  PsiElement getRealModule();

  String getName();
}
