package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSType;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * An index access (`a[i]`, a destructured array element) applied to a type.
 */
public interface JSApplyIndexedAccessElement extends JSApplyContextElement {
  /**
   * Hands the callback the type the access gives on the qualifier type; false when this element
   * cannot tell it from its argument.
   */
  boolean applyWithArgument(@NotNull JSType qualifierType, @NotNull Consumer<? super JSType> callback);
}
