package com.intellij.lang.javascript.psi;

/** A parameter of a function, declared in the source or implied by it. */
public interface JSParameterItem {
  JSParameterItem[] EMPTY_ARRAY = new JSParameterItem[0];

  /** The declared type, when known. */
  @org.jetbrains.annotations.Nullable
  JSType getType();

  /** The type with what other declarations override applied; the declared type by default. */
  default @org.jetbrains.annotations.Nullable JSType getTypeIncludingOverridden() {
    return getType();
  }

  /** The type together with the optional and rest flags. */
  JSParameterTypeDecorator getTypeDecorator();
  /** The type without the optional and rest flags. */
  default @org.jetbrains.annotations.Nullable JSType getSimpleType() {
    JSParameterTypeDecorator decorator = getTypeDecorator();
    return decorator != null ? decorator.getSimpleType() : getType();
  }

  String getName();

  boolean isRest();

  boolean isOptional();
}
