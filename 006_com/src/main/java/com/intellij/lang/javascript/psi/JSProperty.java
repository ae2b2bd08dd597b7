package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

/** A property of an object literal. */
public interface JSProperty extends JSNamedElement, JSElementBase, JSNamedElementBase, com.intellij.psi.PsiNameIdentifierOwner,
                                    JSImplicitElementProvider {
  /** The name the value refers to where the value is a plain reference, otherwise null. */
  @org.jetbrains.annotations.Nullable
  String getInitializerReference();

  /** The name token of the property, or null. */
  @org.jetbrains.annotations.Nullable
  PsiElement getNameIdentifier();

  /** The type the property declares; a plain property declares none. */
  default @org.jetbrains.annotations.Nullable JSType getJSType() {
    return null;
  }

  /** The value expression, {@code v} in {@code a: v}. */
  default @org.jetbrains.annotations.Nullable JSExpression getValue() {
    return PsiTreeUtil.getChildOfType(this, JSExpression.class);
  }

  /** The function of a method property, or of a value that is a function. */
  default @org.jetbrains.annotations.Nullable JSFunction tryGetFunctionInitializer() {
    if (this instanceof JSFunction) return (JSFunction)this;
    JSExpression value = getValue();
    return value instanceof JSFunction ? (JSFunction)value : null;
  }

  default @org.jetbrains.annotations.Nullable JSObjectLiteralExpression getObjectLiteralExpressionInitializer() {
    JSExpression value = getValue();
    return value instanceof JSObjectLiteralExpression ? (JSObjectLiteralExpression)value : null;
  }

  /** A getter, {@code get a() {...}}. */
  default boolean isGetProperty() {
    return isAccessor("get");
  }

  /** A setter, {@code set a(v) {...}}. */
  default boolean isSetProperty() {
    return isAccessor("set");
  }

  private boolean isAccessor(String keyword) {
    PsiElement first = getFirstChild();
    return this instanceof JSFunction && first != null && keyword.equals(first.getText());
  }
}
