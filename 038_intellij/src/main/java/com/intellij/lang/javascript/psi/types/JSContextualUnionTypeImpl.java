/*
 * Represents a contextual union that reuses the intersection implementation but prints its members
 * joined by "|". Both rebuilding hooks keep the result a contextual union. Sub-collections go
 * through the factory so they get the same simplification, whereas transformed copies are
 * constructed directly.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class JSContextualUnionTypeImpl extends JSIntersectionTypeImpl implements JSContextualUnionType {

  public static final String SEPARATOR = "|";

  @Deprecated
  @NotNull
  public static JSType getContextualUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // This delegates to the factory, so an all-function input yields a record type rather than
    // this class.
    return JSCompositeTypeFactory.createContextualUnionType(types, source);
  }

  public JSContextualUnionTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    super(source, _types);
  }

  @Override
  @NotNull
  protected JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // The constructor is called directly, which skips factory simplification. sourceOnly is not
    // consulted.
    return new JSContextualUnionTypeImpl(newSource, transformedTypes);
  }

  @Override
  @NotNull
  protected JSType getSubIntersectionType(@NotNull Collection<JSType> types) {
    return JSCompositeTypeFactory.createContextualUnionType(types, this.getSource());
  }

  @Override
  @NotNull
  protected String getTypeSeparator() {
    return SEPARATOR;
  }
}
