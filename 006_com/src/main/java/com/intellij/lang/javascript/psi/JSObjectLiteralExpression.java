package com.intellij.lang.javascript.psi;

/** An object literal, {...}. */
public interface JSObjectLiteralExpression extends JSExpression {
  default JSProperty[] getProperties() {
    return java.util.Arrays.stream(getChildren()).filter(JSProperty.class::isInstance).toArray(JSProperty[]::new);
  }

  /** The properties and the spread entries ({@code ...x}), in order. */
  default JSElement[] getPropertiesIncludingSpreads() {
    return java.util.Arrays.stream(getChildren())
      .filter(child -> child instanceof JSProperty || child instanceof JSSpreadExpression)
      .toArray(JSElement[]::new);
  }

  /** The first property of that name. */
  default @org.jetbrains.annotations.Nullable JSProperty findProperty(@org.jetbrains.annotations.Nullable String name) {
    if (name == null) return null;
    for (JSProperty property : getProperties()) {
      if (name.equals(property.getName())) return property;
    }
    return null;
  }

  default boolean isEmpty() {
    return getPropertiesIncludingSpreads().length == 0;
  }

  /** The first property, or null for an object literal without properties. */
  default @org.jetbrains.annotations.Nullable JSProperty getFirstProperty() {
    JSProperty[] properties = getProperties();
    return properties.length > 0 ? properties[0] : null;
  }
}
