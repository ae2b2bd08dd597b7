/*
 * Holds the type of a spread value and derives the type of one of its items only when asked, as an
 * iterable-component type over it. The text is the inner text with a "..." prefix, so an inner
 * string[] prints as "...string[]". Transformation, equivalence, hashing and visiting all work
 * only on the inner type; the source is kept on copies but never compared.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a spread ("...x"): the spread value's type, and as component the type of one of its items.
 */
public final class JSSpreadTypeImpl extends JSSimpleTypeBaseImpl implements JSSpreadType {
  private final @NotNull JSType myInnerType;

  public JSSpreadTypeImpl(@NotNull JSTypeSource source, @NotNull JSType innerType) {
    super(source);
    myInnerType = innerType;
  }

  @Override
  public @NotNull JSType getInnerType() {
    return myInnerType;
  }

  /** The type of one item of the spread value, worked out when it is asked for. */
  @Override
  public @NotNull JSType getComponentType() {
    // A new component type is built on every call and nothing is cached, so two calls give equal
    // but distinct instances.
    return new JSIterableComponentTypeImpl(myInnerType, getSource());
  }

  @Override
  public @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    return "..." + myInnerType.getTypeText(format);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType type = JSTypeUtils.transformTypeHierarchySafe(myInnerType, transformation);
    // A null or identical result from transforming the inner type keeps this instance; otherwise a
    // new spread is built with the same source.
    return type == myInnerType || type == null ? this : new JSSpreadTypeImpl(getSource(), type);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSSpreadTypeImpl(newSource, myInnerType);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Two spreads are equivalent exactly when their inner types are; their sources are ignored.
    return myInnerType.isEquivalentTo(((JSSpreadTypeImpl)type).myInnerType, processingContext, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The class hash is mixed in so that a spread's hash is not simply its inner type's own hash.
    return 31 * JSSpreadTypeImpl.class.hashCode() + myInnerType.resolvedHashCode();
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myInnerType.accept(visitor);
  }
}
