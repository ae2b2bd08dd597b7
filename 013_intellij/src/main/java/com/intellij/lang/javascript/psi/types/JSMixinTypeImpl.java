/*
 * Pairs a base type with a mixed-in type. Display text and assignability come only from the base
 * type. Serialized text, type id and equivalence use both parts. Copying transforms both parts and
 * rebuilds the pair with the original source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base type with another type mixed into it. Type text and assignability are taken from the base type.
 */
public class JSMixinTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Decides display text and assignability on its own.
   */
  @NotNull JSType myBaseType;
  /**
   * Shows up only in serialized text, type id and equivalence.
   */
  @NotNull JSType myMixedType;

  public JSMixinTypeImpl(@NotNull JSType baseType, @NotNull JSType mixedType, @NotNull JSTypeSource source) {
    super(source);
    myBaseType = baseType;
    myMixedType = mixedType;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      // With base text A and mixed text B this gives "A+B"; any other format gives just A.
      return myBaseType.getTypeText(format) + "+" + myMixedType.getTypeText(format);
    }
    return myBaseType.getTypeText(format);
  }

  @NotNull
  @Override
  public String getTypeId() {
    return "#mixin#" + myBaseType.getTypeId() + "+" + myMixedType.getTypeId();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    // The mixed type adds nothing to what may be assigned here.
    return myBaseType.isDirectlyAssignableType(type, context);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowsResolve) {
    if (type instanceof JSMixinTypeImpl) {
      JSMixinTypeImpl mixinType = (JSMixinTypeImpl)type;
      // The parts are matched by position, base with base and mixed with mixed, so swapping them
      // breaks equivalence.
      return myBaseType.isEquivalentTo(mixinType.myBaseType, context, allowsResolve) && myMixedType.isEquivalentTo(mixinType.myMixedType, context, allowsResolve);
    }
    return false;
  }

  @NotNull
  public JSType getBaseType() {
    return myBaseType;
  }

  @NotNull
  public JSType getMixedType() {
    return myMixedType;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> copyCondition) {
    // A new instance is always allocated, even when the transform leaves both parts unchanged.
    return new JSMixinTypeImpl(JSTypeUtils.transformTypeHierarchySafe(getBaseType(), copyCondition),
                               JSTypeUtils.transformTypeHierarchySafe(getMixedType(), copyCondition),
                               getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSMixinTypeImpl(getBaseType(), getMixedType(), source);
  }
}
