package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A type made of no other types (primitives, named types, ...): transforming its hierarchy leaves it as it is.
 */
public abstract class JSSimpleTypeBaseImpl extends JSTypeBaseImpl {
  protected JSSimpleTypeBaseImpl(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    return this;
  }
}
