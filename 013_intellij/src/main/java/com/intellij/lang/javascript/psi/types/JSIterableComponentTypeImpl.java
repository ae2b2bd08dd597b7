/*
 * Stands for the element type of an iterable type. It holds the iterable type and looks up the
 * component type on demand through JSTypeUtils.getIterableComponentType in substitute().
 * Serialized and simple text keep the unresolved "#compof(...)" form. Other text formats and
 * assignability use the resolved component when one is found, and fall back to "*" or to the
 * base-class rule when it is not. Equivalence, type id and copies depend only on the wrapped
 * iterable type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indicates component types of iterable (specified as a parameter of #compof(...) in serialized type string)
 */
public class JSIterableComponentTypeImpl extends JSTypeBaseImpl {
  /**
   * The iterable whose component type this stands for; it is assigned only in the constructor.
   */
  @NotNull
  private JSType myIterableType;

  public JSIterableComponentTypeImpl(@NotNull JSType type, @NotNull JSTypeSource source) {
    super(source);
    myIterableType = type;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // These formats keep the unresolved form, so an iterable with text T yields "#compof(T)",
    // matching the serialized type string syntax.
    if (format == TypeTextFormat.SERIALIZED || format == TypeTextFormat.SIMPLE) {
      return "#compof(" + myIterableType.getTypeText(format) + ")";
    }

    final JSType substitution = substitute();
    // substitute() returns this itself when no component type is found, so a reference comparison
    // tells whether the lookup succeeded; on failure the text is "*".
    if (this != substitution) {
      return substitution.getTypeText(format);
    }

    return "*";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    final JSType substitution = substitute();
    // Same identity check: delegate to the resolved component type, otherwise apply the base-class
    // rule.
    if (substitution != this) {
      return substitution.isDirectlyAssignableType(type, context);
    }
    else {
      return super.isDirectlyAssignableTypeImpl(type, context);
    }
  }

  @Override
  @NotNull
  public String getTypeId() {
    // The id depends only on the iterable's id, so two instances wrapping types with equal ids get
    // equal ids whatever their sources.
    return "#iterable#" + myIterableType.getTypeId();
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowsResolve) {
    // Only another component-of type can be equivalent, and only when the two iterable types are;
    // a resolved component type is never compared here.
    if (type instanceof JSIterableComponentTypeImpl) {
      return ((JSIterableComponentTypeImpl)type).myIterableType.isEquivalentTo(myIterableType, context, allowsResolve);
    }

    return false;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSIterableComponentTypeImpl(myIterableType, source);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> copyCondition) {
    JSType type = myIterableType;
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(type, copyCondition);
    // When the transform returns the same iterable reference, this instance is reused; otherwise
    // the new iterable is rewrapped with the current source.
    if (type == newType) {
      return this;
    }
    return new JSIterableComponentTypeImpl(newType, getSource());
  }

  @Override
  @NotNull
  public JSType substitute() {
    JSType t = JSTypeUtils.getIterableComponentType(myIterableType);
    // A null lookup result maps to this, which is what the reference checks above rely on.
    return t == null ? this : t;
  }
}
