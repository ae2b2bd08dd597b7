package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.Nullable;
/** A 'typeof expr' type query. */
public interface TypeScriptTypeofType extends TypeScriptType {
  String getReferenceText();

  @Nullable
  JSExpression getExpression();

  /** The element the type is written for: the nearest enclosing element that is not itself a type. */
  default @Nullable com.intellij.psi.PsiElement getOwner() {
    return com.intellij.psi.util.PsiTreeUtil.skipParentsOfType(this, TypeScriptType.class);
  }
}
