package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import org.jetbrains.annotations.NotNull;

/** Edits of ES6 object literal properties. */
public final class ES6ChangeUtil {
  private ES6ChangeUtil() {
  }

  /** A shorthand property {@code {a}} gets a name of its own: {@code {newName: a}}. */
  public static void expandShorthandPropertyWithName(@NotNull ES6Property property, @NotNull String newName) {
    JSExpression value = property.getValue();
    replaceProperty(property, newName + ": " + (value != null ? value.getText() : property.getName()));
  }

  /** A shorthand property {@code {a}} gets a value of its own: {@code {a: newValue}}. */
  public static void expandShorthandPropertyWithValue(@NotNull ES6Property property, @NotNull String newValue) {
    replaceProperty(property, property.getName() + ": " + newValue);
  }

  private static void replaceProperty(@NotNull ES6Property property, @NotNull String text) {
    JSObjectLiteralExpression literal = JSChangeUtil.createExpressionPsiWithContext("{" + text + "}", property, JSObjectLiteralExpression.class);
    JSProperty created = literal == null ? null : literal.getFirstProperty();
    if (created != null) property.replace(created);
  }
}
