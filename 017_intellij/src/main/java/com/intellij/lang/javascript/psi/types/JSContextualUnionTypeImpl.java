/*
 * Represents a contextual union as a subclass of the intersection type that prints with "|"
 * between its members. The factory optimizes the members first and returns a lone result bare
 * instead of wrapping it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class JSContextualUnionTypeImpl extends JSIntersectionTypeImpl {
  public static final String SEPARATOR = "|";

  public JSContextualUnionTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> types) {
    super(source, types);
  }

  public static @NotNull JSType getContextualUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // Members go through the intersection optimizer with the flags true and false, and a list of
    // one is returned bare.
    List<JSType> results = optimizeIntersectionTypes(types, source, true, false);
    JSType type = results.size() == 1 ? results.get(0) : new JSContextualUnionTypeImpl(source, results);
    return type;
  }

  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // Both branches build the same type, so sourceOnly does not change the result.
    if (sourceOnly) {
      JSContextualUnionTypeImpl type = new JSContextualUnionTypeImpl(newSource, transformedTypes);
      return type;
    }
    JSContextualUnionTypeImpl type = new JSContextualUnionTypeImpl(newSource, transformedTypes);
    return type;
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    return SEPARATOR;
  }
}
