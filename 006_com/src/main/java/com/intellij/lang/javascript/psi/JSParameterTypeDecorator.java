package com.intellij.lang.javascript.psi;

import com.intellij.util.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter's type together with its optional, rest and explicitly-declared flags.
 */
public interface JSParameterTypeDecorator extends JSParameterItem {
  @Nullable
  JSType getSimpleType();

  boolean isOptional();

  boolean isRest();

  boolean isExplicitlyDeclared();

  /** The parameter's name, when known. */
  default @Nullable String getName() {
    return null;
  }

  /** The type as stored; the same as getSimpleType. */
  default @Nullable JSType getType() {
    return getSimpleType();
  }

  /** The type a use of the parameter sees. */
  default @Nullable JSType getInferredType() {
    return getSimpleType();
  }

  default @NotNull JSParameterTypeDecorator getTypeDecorator() {
    return this;
  }

  default int resolvedHashCode() {
    JSType type = getSimpleType();
    return Objects.hash(getName(), type == null ? 0 : type.resolvedHashCode(), isOptional(), isRest(), isExplicitlyDeclared());
  }

  /** This decorator with its type transformed; this one when nothing changed. */
  default @NotNull JSParameterTypeDecorator copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    return this;
  }
}
