package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;
/** A function type: (params) =&gt; R, or a constructor type written with 'new'. */
public interface TypeScriptFunctionType extends TypeScriptType, TypeScriptFunction {

  @Nullable
  PsiElement getReturnTypeElement();
}
