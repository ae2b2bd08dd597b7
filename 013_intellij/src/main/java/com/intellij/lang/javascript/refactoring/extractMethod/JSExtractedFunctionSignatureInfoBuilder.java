/*
 * Builds a JSFunctionSignatureInfo describing an extracted function and renders it to text with a
 * JSFunctionSignatureGenerator. getSignature calls getSignatureInfo, which creates the info with
 * the chosen name and hands it to fill. fill records the async and function-expression flags, the
 * scope, the parameters, the class anchor text and the static flag. Subclasses can replace the
 * generator, the scope choice, the parameter handling and the per-parameter type text through the
 * protected methods.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings.ParameterInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings.ParametersInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.getNotNullParametersInfo;
import static com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.getOrderedParameters;
import static com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.isArgumentsReference;
import static com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo.Scope.CLASS;
import static com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo.Scope.GLOBAL;
import static com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo.Scope.JS_OBJECT;

public class JSExtractedFunctionSignatureInfoBuilder {
  /**
   * One generator instance is shared by every builder that does not override getGenerator.
   */
  private static final JSFunctionSignatureGenerator JS_GENERATOR = new JSFunctionSignatureGenerator();

  @NotNull
  public String getSignature(@NotNull JSExtractFunctionSettings settings, JSSignatureContext context) {
    // A fresh info object is built on each call, and the same context anchor is given to both the
    // info and the generator, so the context must not be null.
    return getGenerator().getSignature(getSignatureInfo(settings, context), context.getAnchor()).toString();
  }

  protected JSFunctionSignatureGenerator getGenerator() {
    return JS_GENERATOR;
  }

  protected JSFunctionSignatureInfo getSignatureInfo(@NotNull JSExtractFunctionSettings settings, JSSignatureContext context) {
    IntroductionScope introductionScope = settings.getIntroductionScope();
    JSFunctionSignatureInfo result = new JSFunctionSignatureInfo(settings.getMethodName());     
    fill(result, settings, introductionScope, context);
    return result;
  }

  protected void fill(JSFunctionSignatureInfo result,
                      final JSExtractFunctionSettings settings,
                      final IntroductionScope introductionScope,
                      JSSignatureContext context) {
    result.setAsync(context.isAsync());
    result.setFunctionExpression(settings.makeFunctionExpression());
    // Scope has to be set before the anchor step below, because that step reads result.getScope().
    result.setScope(getScope(settings));
    setParams(result, settings);      

    PsiElement anchor = context.getAnchor();
    // Object-literal scope never gets a function anchor; for the other scopes the anchor is the
    // text of the class reference found for the anchor and the scope's parent, or null when there
    // is none.
    if (result.getScope() != JS_OBJECT) {
      PsiElement ref = ExtractedFunctionSignatureGenerator.findClassRefForScope(anchor, introductionScope.getParent());
      result.setFunctionAnchor(ref == null ? null : ref.getText());
    }

    final DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(anchor);
    // The function is static only when the anchor's dialect is known and supports classes, and
    // when either the settings ask for static or the anchor's context is static; a dialect without
    // classes gives false even when makeStatic() is true.
    result.setStatic(optionHolder != null &&
                     optionHolder.hasFeature(JSLanguageFeature.CLASSES) &&
                     (settings.makeStatic() || JSResolveUtil.calculateStaticFromContext(anchor))
    );
  }

  protected JSFunctionSignatureInfo.Scope getScope(@NotNull JSExtractFunctionSettings settings) {    
    IntroductionScope introductionScope = settings.getIntroductionScope();
    // The class context is tested first, so a scope that is both a class context and a property
    // context yields CLASS.
    if (introductionScope.isClassContext()) {
      return CLASS;
    }
    if (JSExtractFunctionHandler.isPropertyContext(introductionScope.parent)) {
      return JS_OBJECT;
    }
    return GLOBAL;
  }

  protected void setParams(@NotNull JSFunctionSignatureInfo result, @NotNull JSExtractFunctionSettings settings) {
    ParametersInfo parametersInfo = getNotNullParametersInfo(settings);

    List<JSVariable> parameters = getOrderedParameters(parametersInfo);
    boolean containsArguments = false;
    for (JSVariable v : parameters) {
      // References to 'arguments' are skipped here and turned into a single variadic parameter
      // after the loop, however many of them occur.
      if (isArgumentsReference(v)) {
        containsArguments = true;
        continue;
      }

      ParameterInfo info = parametersInfo.variableOptions.get(v);
      // A variable with options that are marked unused is dropped, while a variable with no
      // options entry is kept under its own name.
      if (info != null && !info.used) {
        continue;
      }
      // The name from the options wins over the variable's own name; the type text comes from
      // getStringType, which gives null in this class.
      Couple<String> param = Couple.of(info != null ? info.name : v.getName(), getStringType(v, info));
      result.addParameter(param);
    }

    // a reference to 'arguments' becomes a trailing variadic parameter
    if (containsArguments) {
      // Added last, so the variadic parameter always follows every named parameter.
      result.addParameter(Couple.of("arguments", "$varArgs$"));
    }
  }

  @Nullable
  protected String getStringType(@NotNull JSVariable variable, @Nullable ParameterInfo info) {
    // The base builder emits no parameter types; getStringTypeImpl holds the lookup that
    // subclasses can call.
    return null;
  }

  /**
   * Copies the access type into the info; fill does not call this, so it applies only where a
   * subclass invokes it.
   */
  protected static void setAccessType(JSFunctionSignatureInfo result, JSExtractFunctionSettings settings) {
    result.setAccessType(settings.getAccessType());
  }

  @Nullable
  protected static String getStringTypeImpl(@NotNull JSVariable variable, @Nullable ParameterInfo info) {
    String type = null;

    // When options exist their type is used as it is, even if null, and the variable's inferred
    // type is not consulted.
    if (info != null) {
      type = info.type;
    }
    else {
      JSType parameterType = variable.getType();
      // A missing type and a typeof type both leave the result null.
      if (parameterType != null && !(parameterType instanceof JSTypeofTypeImpl)) {
        type = parameterType.getTypeText(JSType.TypeTextFormat.CODE);
      }
    }
    return type;
  }
}
