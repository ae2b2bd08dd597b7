/*
 * Holds one parameter's type together with an optional name and three flags: optional, rest and
 * explicitly declared. getInferredType widens the type with undefined when the parameter is
 * optional. copyTypeHierarchy builds a new decorator only when the transform yields a different
 * type object.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.util.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterTypeDecoratorImpl implements JSParameterTypeDecorator {

  /**
   * Shared instance with no name, no type and all three flags false.
   */
  public static final JSParameterTypeDecorator EMPTY = new JSParameterTypeDecoratorImpl(null, false, false, false);

  @Nullable private final JSType myType;
  private final boolean myOptional;
  private final boolean myRest;
  private final boolean myExplicitlyDeclared;
  private final String myName;

  /**
   * Keeps the name and all three flags of toCopy and swaps in newType; copyTypeHierarchy uses this
   * constructor to rebuild with a transformed type.
   */
  public JSParameterTypeDecoratorImpl(@NotNull JSParameterTypeDecorator toCopy, @Nullable JSType newType) {
    this(toCopy.getName(), newType, toCopy.isOptional(), toCopy.isRest(), toCopy.isExplicitlyDeclared());
  }

  public JSParameterTypeDecoratorImpl(@Nullable JSType type, boolean optional, boolean rest, boolean explicitlyDeclared) {
    this(null, type, optional, rest, explicitlyDeclared);
  }

  public JSParameterTypeDecoratorImpl(@Nullable String name,
                                      @Nullable JSType type,
                                      boolean optional,
                                      boolean rest,
                                      boolean explicitlyDeclared) {
    myName = name;
    myType = type;
    myOptional = optional;
    myRest = rest;
    myExplicitlyDeclared = explicitlyDeclared;
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }

  @Override
  @Nullable
  public JSType getSimpleType() {
    return myType;
  }

  @Override
  @Nullable
  public JSType getInferredType() {
    JSType type = getSimpleType();

    // An optional parameter can be omitted, so its inferred type is widened with undefined; a
    // non-optional parameter returns the declared type as is.
    return isOptional() ? TypeScriptTypeGuard.wrapWithUndefined(type, null) : type;
  }

  @Override
  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isRest() {
    return myRest;
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    return this;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  @Override
  public int resolvedHashCode() {
    // The type is hashed by its resolved hash code, not by Object.hashCode; the name and all three
    // flags are mixed in as well.
    return Objects.hash(JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myType), myName, myOptional, myRest, myExplicitlyDeclared);
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType newType = JSTypeUtils.transformTypeHierarchySafe(myType, childTransform);
    // Identity comparison: when the transform leaves the type object unchanged, the same decorator
    // instance is returned and nothing is allocated.
    return newType != myType ? new JSParameterTypeDecoratorImpl(this, newType) : this;
  }
}
