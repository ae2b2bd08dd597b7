/*
 * Holds the user's choices for extracting JavaScript code into a function: its name, static flag,
 * access type, parameter info, whether to emit a function expression, and the scope it is
 * introduced in. Name and scope can be changed through setters after construction, while the other
 * choices are fixed once built.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.Nullable;

public class DefaultJSExtractFunctionSettings implements JSExtractFunctionSettings{
  public static final String DEFAULT_EXTRACTED_NAME = "extracted";

  private String name; // can't be final because we could change method name
  private final boolean makeStatic;
  private final JSAttributeList.AccessType accessType;
  private final ParametersInfo parametersInfo;
  private final boolean makeFunExpr;
  protected JSExtractFunctionHandler.IntroductionScope introductionScope;

  public DefaultJSExtractFunctionSettings(String varName, JSExtractFunctionHandler.IntroductionScope introductionScope) {
    // Defaults to a public, non-static function with no parameter info, so getParametersInfo
    // returns null for settings built this way.
    this(varName, false, false, JSAttributeList.AccessType.PUBLIC, null, introductionScope);
  }

  public DefaultJSExtractFunctionSettings(String varName, boolean isStatic, boolean makeFunExprFlag, JSAttributeList.AccessType accessType, ParametersInfo parametersInfo,
                                          JSExtractFunctionHandler.IntroductionScope introductionScope) {
    name = varName;
    makeStatic = isStatic;
    this.parametersInfo = parametersInfo;
    this.accessType = accessType;
    makeFunExpr = makeFunExprFlag;
    this.introductionScope = introductionScope;
  }

  @Override
  public JSAttributeList.AccessType getAccessType() {
    return accessType;
  }

  @Nullable
  @Override
  public ParametersInfo getParametersInfo() {
    return parametersInfo;
  }

  @Override
  public boolean makeStatic() {
    return makeStatic;
  }

  @Override
  public boolean makeFunctionExpression() {
    // The scope can force a function expression even when the flag is false; reading the scope
    // assumes it is non-null.
    return makeFunExpr || introductionScope.forceMakeFunExpr;
  }

  @Override
  public JSExtractFunctionHandler.IntroductionScope getIntroductionScope() {
    return introductionScope;
  }

  /**
   * Replacing the scope can change what makeFunctionExpression returns.
   */
  public void setIntroductionScope(JSExtractFunctionHandler.IntroductionScope introductionScope) {
    this.introductionScope = introductionScope;
  }

  @Override
  public String getMethodName() {
    return name;
  }

  public void setMethodName(String name) {
    this.name = name;
  }
}
