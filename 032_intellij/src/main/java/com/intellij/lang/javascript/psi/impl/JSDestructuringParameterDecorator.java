/*
 * Adapts a destructuring parameter to the parameter item interface used for call parameters. Each
 * getter forwards straight to the wrapped parameter, so nothing is computed or cached here.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSParameterItemWithSource;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A destructuring parameter as a call parameter item: every answer is the wrapped parameter's. */
public class JSDestructuringParameterDecorator implements JSParameterItemWithSource {
  /**
   * Set once in the constructor and never replaced, so each call reads the parameter's current
   * answer.
   */
  private final JSDestructuringParameter myParameter;

  public JSDestructuringParameterDecorator(@NotNull JSDestructuringParameter parameter) {
    myParameter = parameter;
  }

  @Nullable
  @Override
  public JSType getType() {
    // Null where the wrapped parameter has no type.
    return myParameter.getType();
  }

  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    return myParameter.getTypeDecorator();
  }

  @Override
  public String getName() {
    return myParameter.getName();
  }

  @Override
  public boolean isRest() {
    return myParameter.isRest();
  }

  @Override
  public boolean isOptional() {
    return myParameter.isOptional();
  }
}
