package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

  /** The object pattern {@code {a, b}} takes one more name: {@code {a, b, name}}; a null name adds nothing. */
  public static void addDestructuringProperty(@NotNull JSDestructuringObject object, @Nullable String name) {
    if (name == null) return;
    JSDestructuringProperty[] properties = object.getProperties();
    String text = "var {" + StringUtil.join(properties, property -> property.getText(), ", ") +
                  (properties.length > 0 ? ", " : "") + name + "} = 0;";
    JSDestructuringObject created = JSChangeUtil.createStatementPsiFromTextWithContext(text, object, JSDestructuringObject.class);
    if (created != null) object.replace(created);
  }

  /** A property whose value repeats its name, {@code {a: a}}, becomes the shorthand {@code {a}}. */
  public static void replaceWithShorthand(@NotNull JSProperty property) {
    String name = property.getName();
    if (name != null) replaceProperty(property, name);
  }

  /** A pattern property whose variable repeats its name, {@code {a: a}}, becomes the shorthand {@code {a}}. */
  public static void replaceWithShorthand(@NotNull JSDestructuringProperty property) {
    String name = property.getName();
    if (name != null) replaceDestructuringProperty(property, name);
  }

  /** A shorthand pattern property {@code {a}} gets its name and variable written out: {@code {name: variable}}. */
  public static void expandDestructuringProperty(@NotNull JSDestructuringShorthandedProperty property,
                                                 @NotNull String name, @NotNull String variable) {
    replaceDestructuringProperty(property, name + ": " + variable);
  }

  private static void replaceDestructuringProperty(@NotNull JSDestructuringProperty property, @NotNull String text) {
    JSDestructuringProperty created =
      JSChangeUtil.createStatementPsiFromTextWithContext("var {" + text + "} = 0;", property, JSDestructuringProperty.class);
    if (created != null) property.replace(created);
  }

  private static void replaceProperty(@NotNull JSProperty property, @NotNull String text) {
    JSObjectLiteralExpression literal = JSChangeUtil.createExpressionPsiWithContext("{" + text + "}", property, JSObjectLiteralExpression.class);
    JSProperty created = literal == null ? null : literal.getFirstProperty();
    if (created != null) property.replace(created);
  }
}
