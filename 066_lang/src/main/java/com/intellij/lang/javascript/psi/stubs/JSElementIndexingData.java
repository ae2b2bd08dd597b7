/*
 * Collects indexing data for one element. This covers implicit elements, pairs of typedef name and
 * type, pairs of class and base class, explicit class and interface marks, and user strings by
 * key. Add methods accumulate entries, while the collection getters are nullable and must be
 * checked.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.openapi.util.Pair;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSElementIndexingData {
  @Nullable Collection<JSImplicitElement> getImplicitElements();

  void addImplicitElement(@NotNull JSImplicitElement element);

  void addImplicitElements(@NotNull final Collection<JSImplicitElement> elements);

  /**
   * Adds implicit elements for the accessors found in the given object literal.
   */
  void addAccessorsFromObjectLiteral(@NotNull final JSObjectLiteralExpression objectLiteral);

  @Nullable Collection<Pair<String, String>> getTypedefs();

  void addTypedef(final String name, final String type);

  /**
   * Each pair holds the class name first and the base class name second, in the order addBaseType
   * receives them.
   */
  @Nullable Collection<Pair<String, String>> getBaseTypes();

  void addBaseType(@NotNull String className, @NotNull String baseClassName);

  boolean isClassExplicitly();

  void setIsClassExplicitly();

  boolean isInterfaceExplicitly();

  void setIsInterfaceExplicitly();

  boolean isEmpty();

  /** Free-form strings frameworks attach by key, or null where there are none. */
  @Nullable
  java.util.Map<String, String> getUserStrings();

  /** Attaches a free-form string under a key. */
  void putUserString(@NotNull String key, @NotNull String value);
}
