package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.Nullable;
/** A string literal used as a type. */
public interface TypeScriptStringLiteralType extends TypeScriptLiteralType {
  String getInnerText();

  @Nullable
  JSExpression getExpression();
}
