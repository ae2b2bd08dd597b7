/*
 * Wraps a type together with a second type that is used only for display. getTypeText comes from
 * the alias, while visiting, assignability, equivalence, resolved hashing and substitute all go
 * through the original type. Transforms keep the wrapper. distributeType drops the wrapper once
 * distribution actually changes the original.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSAliasTypeImpl extends JSTypeBaseImpl implements JSWrapperType {
  @NotNull
  private final JSType myAlias;
  @NotNull
  private final JSType myOriginal;

  public JSAliasTypeImpl(@NotNull final JSType alias, @NotNull JSType original, @NotNull final JSTypeSource source) {
    super(source);
    myAlias = alias;
    myOriginal = original;
  }

  /**
   * Only the original is visited, so a visitor never walks into the alias type.
   */
  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    myOriginal.accept(visitor);
  }

  /**
   * The alias is transformed only when the original changes. If the transform leaves the original
   * identical, the same instance is returned even if the alias would have changed.
   */
  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newOriginal = JSTypeUtils.transformTypeHierarchySafe(myOriginal, childTransform);
    if (newOriginal == myOriginal) return this;

    JSType newAlias = JSTypeUtils.transformTypeHierarchySafe(myAlias, childTransform);
    return new JSAliasTypeImpl(newAlias, newOriginal, getSource());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new JSAliasTypeImpl(myAlias, myOriginal, source);
  }

  /**
   * Assignability ignores the alias entirely and is decided by the original type.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    return myOriginal.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Two wrappers with different aliases but equivalent originals count as equivalent, which keeps
   * this consistent with the hash below.
   */
  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable final ProcessingContext context,
                                                final boolean allowResolve
  ) {
    return myOriginal.isEquivalentTo(((JSAliasTypeImpl)type).myOriginal, context, allowResolve);
  }

  /**
   * Mixing in the class keeps this hash apart from the hash of the bare original type.
   */
  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myOriginal));
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return myAlias.getTypeText(format);
  }

  @NotNull
  @Override
  public JSType getOriginalType() {
    return myOriginal;
  }

  /**
   * If distribution returns the original unchanged, the alias wrapper is kept. Otherwise the
   * distributed type is returned without any alias.
   */
  @NotNull
  public JSType distributeType() {
    if (myOriginal instanceof JSDistributedType) {
      final JSType afterType = ((JSDistributedType)myOriginal).distributeType();
      return afterType == myOriginal ? this : afterType;
    }
    return this;
  }

  @NotNull
  @Override
  public JSType substitute() {
    return getOriginalType();
  }
}
