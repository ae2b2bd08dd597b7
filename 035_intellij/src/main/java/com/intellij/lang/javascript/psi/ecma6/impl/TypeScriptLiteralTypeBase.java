package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base of literal types: the type is calculated by each kind from the literal's text. */
public abstract class TypeScriptLiteralTypeBase extends JSStubElementImpl<TypeScriptLiteralTypeStub<?>>
  implements TypeScriptLiteralType {
  protected TypeScriptLiteralTypeBase(@NotNull ASTNode node) {
    super(node);
  }

  protected TypeScriptLiteralTypeBase(@NotNull TypeScriptLiteralTypeStub<?> stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  @NotNull
  public abstract JSType calculateType();

  @Override
  public JSType getJSType() {
    return calculateType();
  }

  /** The literal expression the type is written as, or null. */
  @Nullable
  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }

  /** The literal's text without its quotes, or null where the literal is not a quoted string. */
  @Nullable
  public String getInnerText() {
    String text = getText();
    if (text == null || text.length() < 2) return null;
    char first = text.charAt(0);
    if ((first != '"' && first != '\'' && first != '`') || text.charAt(text.length() - 1) != first) return null;
    return text.substring(1, text.length() - 1);
  }
}
