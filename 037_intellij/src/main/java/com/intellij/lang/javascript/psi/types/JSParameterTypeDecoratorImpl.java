/*
 * Immutable holder for a parameter's type and its optional, rest and explicitly-declared flags,
 * with a hash built from all four.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class JSParameterTypeDecoratorImpl implements JSParameterTypeDecorator {
  /**
   * Shared instance with no type and all three flags false.
   */
  public static final JSParameterTypeDecorator EMPTY = new JSParameterTypeDecoratorImpl(null, false, false, false);

  /**
   * Null means no type is known; resolvedHashCode handles this case through the safe helper.
   */
  @Nullable private final JSType myType;
  private final boolean myOptional;
  private final boolean myRest;
  private final boolean myExplicitlyDeclared;

  public JSParameterTypeDecoratorImpl(@Nullable JSType type, boolean optional, boolean rest, boolean explicitlyDeclared) {
    myType = type;
    myOptional = optional;
    myRest = rest;
    myExplicitlyDeclared = explicitlyDeclared;
  }

  @Nullable
  @Override
  public JSType getType() {
    return myType;
  }

  @Override
  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isRest() {
    return myRest;
  }

  @Override
  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  @Override
  public int resolvedHashCode() {
    // Uses the type's resolved hash rather than its object hash, so decorators over equivalent
    // resolved types with the same flags hash alike.
    return Objects.hash(JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myType), myOptional, myRest, myExplicitlyDeclared);
  }
}
