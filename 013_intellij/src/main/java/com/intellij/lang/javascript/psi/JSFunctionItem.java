package com.intellij.lang.javascript.psi;

/** A function, declared in the source or implied by it. */
public interface JSFunctionItem extends JSNamedElementBase {
  boolean isGetProperty();

  boolean isSetProperty();

  /** The declared or evaluated return type, null if unknown. */
  @org.jetbrains.annotations.Nullable
  JSType getReturnType();

  JSParameterItem[] getParameters();

  /** Whether the function overrides a method of a superclass. */
  boolean isOverride();

  /** Whether the function body uses the arguments object; an item without a body does not. */
  default boolean isReferencesArguments() {
    return false;
  }
}
