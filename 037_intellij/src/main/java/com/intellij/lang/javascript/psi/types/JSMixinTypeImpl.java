/*
 * Models a JavaScript type made of a base type with a second type mixed into it, keeping both
 * parts as immutable fields. Display text, assignability and most behaviour follow the base type
 * alone. Only serialized text, equivalence and the resolved hash take the mixed type into account.
 * The copy methods build a new instance rather than changing this one.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMixinTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {

  @NotNull
  private final JSType myBaseType;
  @NotNull
  private final JSType myMixedType;

  public JSMixinTypeImpl(@NotNull JSType baseType, @NotNull JSType mixedType, @NotNull JSTypeSource source) {
    super(source);
    myBaseType = baseType;
    myMixedType = mixedType;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Serialized text joins both parts, e.g. base "A" and mixed "B" give "A+B"; every other format
    // returns just "A", so mixins sharing a base print the same.
    if (format == TypeTextFormat.SERIALIZED) {
      return myBaseType.getTypeText(format) + '+' + myMixedType.getTypeText(format);
    }

    return myBaseType.getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes both parts' resolved hash codes, matching isEquivalentToImpl, which compares both
    // parts.
    return Objects.hash(getClass(), myBaseType.resolvedHashCode(), myMixedType.resolvedHashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @Nullable ProcessingContext processingContext) {
    // Only the base type decides what can be assigned here; the mixed type is ignored.
    return myBaseType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type,
                                    @Nullable ProcessingContext processingContext,
                                    boolean allowResolve) {
    // A non-mixin type is never equivalent, even when it equals the base type.
    if (!(type instanceof JSMixinTypeImpl)) return false;

    JSMixinTypeImpl mixinType = (JSMixinTypeImpl)type;

    return myBaseType.isEquivalentTo(mixinType.myBaseType, processingContext, allowResolve) &&
           myMixedType.isEquivalentTo(mixinType.myMixedType, processingContext, allowResolve);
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
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The transform reaches both components, while the source stays the same.
    return new JSMixinTypeImpl(JSTypeUtils.transformTypeHierarchySafe(getBaseType(), childTransform),
                               JSTypeUtils.transformTypeHierarchySafe(getMixedType(), childTransform),
                               getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The component types are passed along as they are.
    return new JSMixinTypeImpl(getBaseType(), getMixedType(), source);
  }
}
