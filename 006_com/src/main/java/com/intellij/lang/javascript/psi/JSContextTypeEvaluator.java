/*
 * Infers the type of a parameter of a function expression or ES6 object-literal method from where
 * that function is used. getParameterType first prefers a matching super-method parameter.
 * Otherwise it maps the parameter, even one nested in a destructuring pattern, to its top-level
 * index and reads that index from the function's expected type. When the function is an argument
 * of a call on a reference, overload signatures are merged only if they agree, and generics are
 * evaluated against the resolved callee. As a last resort, an immediately invoked anonymous
 * function takes the type of the value bound to the parameter.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextTypeEvaluator {
  /**
   * Returns the inferred type at paramIndex; past the end of the list only a trailing rest
   * parameter answers, with its whole inferred type, not an element type. For (a, ...r), index 5
   * yields r's type, while for (a, b) it yields null.
   */
  public static @Nullable JSType getTypeByFunctionParamIndex(JSFunctionTypeImpl funcType, int paramIndex) {
    List<JSParameterTypeDecorator> funcTypeParameters = funcType.getParameters();
    if (paramIndex < funcTypeParameters.size()) {
      return funcTypeParameters.get(paramIndex).getInferredType();
    }
    else {
      JSType parameterType = null;
      JSParameterTypeDecorator lastParam = funcTypeParameters.size() > 0 ? funcTypeParameters.get(funcTypeParameters.size() - 1) : null;
      if (lastParam != null && lastParam.isRest()) {
        parameterType = lastParam.getInferredType();
      }
      return parameterType;
    }
  }

  /**
   * Returns null when the parameter has no declaring function, when its index cannot be placed, or
   * when no expected type or initializer supplies a type.
   */
  public static @Nullable JSType getParameterType(@NotNull JSParameterListElement parameter, @NotNull JSEvaluateContext evaluateContext, JSExpectedTypeKind expectedTypeKind) {
    JSFunction fun = parameter.getDeclaringFunction();
    if (fun == null) return null;

    // An overriding parameter takes the super parameter's declared type, ahead of any contextual
    // inference.
    if (parameter instanceof JSParameter) {
      final JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter((JSParameter)parameter, fun);

      if (superParameter != null) {
        return superParameter.getJSType();
      }
    }

    JSType parameterType = null;
    // Only function expressions and object-literal methods are typed from their context; the
    // initializer fallback below applies only to function expressions.
    if (fun instanceof JSFunctionExpression || fun instanceof ES6FunctionProperty) {
      PsiElement parentOfFunction = fun.getParent();
      if (parentOfFunction == null) return null;

      final int paramIndex = getParameterIndex(parameter, evaluateContext, fun);
      // -1 comes from getParameterIndex when the parameter lies outside the list in a dialect that
      // tolerates it, so there is no index to look up.
      if (paramIndex == -1) return null;

      parameterType = getParameterTypeByExpectedTypes(fun, expectedTypeKind, parentOfFunction, paramIndex);
    }

    // Used only when contextual typing yielded nothing and the function is called in place; the
    // parameter's initialization gives the type.
    if (parameterType == null && fun instanceof JSFunctionExpression && ((JSFunctionExpression)fun).isAnonymousFunctionCall()) {
      if (parameter instanceof JSParameter) {
        final JSExpression initialization = JSSymbolUtil.getParameterInitialization((JSParameter)parameter);
        if (initialization != null) {
          parameterType = JSResolveUtil.getExpressionJSType(initialization);
        }
      }
    }

    return parameterType;
  }

  /**
   * Walks up from the parameter through any destructuring patterns to the element whose parent is
   * the parameter list, then finds that element's position in fun.getParameters(). If no such
   * element exists and the dialect does not tolerate it, an error is logged but the method goes
   * on. The loop then compares against null and returns parameters.length.
   */
  private static int getParameterIndex(final @NotNull JSParameterListElement parameter, final @NotNull JSEvaluateContext evaluateContext, final @NotNull JSFunction fun) {
    JSInitializerOwner outerParameter = JSDestructuringUtil.findDestructuringParent(parameter, evaluateContext,
                                                                                    owner -> owner.getParent() instanceof JSParameterList);
    if (outerParameter == null) {
      if (allowsParameterOutOfParameterList(parameter)) {
        return -1;
      }
      Logger.getInstance(JSContextTypeEvaluator.class).error("outerParameter not found", new Attachment("parameter", parameter.getText()), new Attachment("function", fun.getText()));
    }

    final JSParameterItem[] parameters = fun.getParameters();
    int paramIndex = 0;
    while (paramIndex < parameters.length && parameters[paramIndex] != outerParameter) ++paramIndex;
    // The scan ran to the end without meeting the enclosing parameter.
    if (paramIndex == parameters.length && outerParameter != null) {
      if (allowsParameterOutOfParameterList(parameter)) {
        return -1;
      }
      Logger.getInstance(JSContextTypeEvaluator.class).error("paramIndex not found in " + fun.getContainingFile().getVirtualFile().getPath(), new Attachment("parameter", outerParameter.getText()),
                                                             new Attachment("function", fun.getText()));
    }
    return paramIndex;
  }

  /**
   * Tolerated when the dialect lacks destructuring parameters, or when the element is a TypeScript
   * this-parameter; callers then return -1 instead of logging.
   */
  private static boolean allowsParameterOutOfParameterList(@NotNull JSParameterListElement parameter) {
    return !DialectDetector.hasFeature(parameter, JSLanguageFeature.DESTRUCTURING_PARAMETERS) || TypeScriptPsiUtil.isThisParameter(parameter);
  }

  /**
   * Finds the type expected for the function itself. For an object-literal method other than a
   * getter or setter, it looks up the property of the same name in the literal's expected type.
   * For a function expression, it asks the dialect handlers directly. It returns null when neither
   * applies.
   */
  private static @Nullable JSType getParameterParentExpectedType(@NotNull JSFunction fun,
                                                         @NotNull JSExpectedTypeKind expectedTypeKind,
                                                         @Nullable PsiElement parentOfFunction) {
    JSType funcType;
    if (fun instanceof ES6FunctionProperty) {
      funcType = null;

      if (!fun.isGetProperty() && !fun.isSetProperty() && parentOfFunction instanceof JSObjectLiteralExpression) {
        JSType parentType = JSDialectSpecificHandlersFactory.findExpectedType((JSObjectLiteralExpression)parentOfFunction, expectedTypeKind);
        String name = fun.getName();
        if (parentType != null && name != null) {
          JSRecordType.PropertySignature propertySignature = parentType.asRecordType().findPropertySignature(name);
          if (propertySignature != null) funcType = propertySignature.getJSType();
        }
      }
    }
    else {
      funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)fun, expectedTypeKind);
    }
    return funcType;
  }

  private static @Nullable JSType getParameterTypeByExpectedTypes(@NotNull JSFunction fun,
                                                             @NotNull JSExpectedTypeKind expectedTypeKind,
                                                             @NotNull PsiElement parentOfFunction,
                                                             int paramIndex) {
    // The grandparent is checked because the function sits inside the call's argument list, so a
    // callback passed to foo.bar(...) takes the call-aware path.
    PsiElement callExpr = parentOfFunction.getParent();
    if (callExpr instanceof JSCallExpression) {
      JSExpression methodExpr = ((JSCallExpression)callExpr).getMethodExpression();
      if (methodExpr instanceof JSReferenceExpression) {
        return processParameterExpectedTypeInCallExpression(fun, expectedTypeKind, parentOfFunction, paramIndex, callExpr, methodExpr);
      }
    }

    // For any other placement, the index is read straight from the function's expected type.
    JSType funcType = getParameterParentExpectedType(fun, expectedTypeKind, parentOfFunction);
    return getSimpleParameterExpectedType(funcType, parentOfFunction, paramIndex);
  }

  /**
   * The contextual type is always requested with CONTEXTUAL_FOR_PARAMETER, so overloads show up as
   * a TypeScriptOverloadContextualType. Each overload signature is tried; a result is kept only if
   * every signature that yields a type agrees. Otherwise the callee is resolved, and the generic
   * owner, if unique, drives evaluation.
   */
  private static @Nullable JSType processParameterExpectedTypeInCallExpression(@NotNull JSFunction fun,
                                                                               @NotNull JSExpectedTypeKind expectedTypeKind,
                                                                               @NotNull PsiElement parentOfFunction,
                                                                               int paramIndex,
                                                                               @NotNull PsiElement callExpr,
                                                                               @NotNull JSExpression methodExpr) {
    JSType contextualExpectedType =
      getParameterParentExpectedType(fun, JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER, parentOfFunction);

    if (contextualExpectedType instanceof TypeScriptOverloadContextualType) {
      List<JSTypeWithSignature> types = ((TypeScriptOverloadContextualType)contextualExpectedType).getTypes();
      JSType parameterType = null;
      for (JSTypeWithSignature type : types) {
        JSFunctionItem function = type.getFunction();
        if (function == null) continue;
        JSType signature = getParameterTypeForSignature(fun, expectedTypeKind, paramIndex, callExpr, methodExpr, type.getType(), function);
        if (signature == null) continue;
        if (parameterType == null) parameterType = signature;
        else {
          JSType prevParameterType = parameterType;

          parameterType = JSTypeUtils.getCommonType(parameterType, signature, DialectDetector.dialectOfElement(callExpr), false);
          // If one signature gives string and another number, their common type is not equivalent
          // to string, so the overload result is dropped and the callee-resolution path below is
          // tried.
          if (!parameterType.isEquivalentTo(prevParameterType, null, false)) {
            parameterType = null;
            break;
          }
        }
      }
      if (parameterType != null) return overrideStrictnessByExpectedType(contextualExpectedType, parameterType);
    }

    Collection<PsiElement> elements = JSResolveResult.toElements(((JSReferenceExpression)methodExpr).multiResolve(false));
    // A single resolved callee, or the single one declaring type parameters, is needed to evaluate
    // generics.
    PsiElement resolve = findTypeArgumentsOwner(elements);

    if (resolve != null) {
      // An overload-based contextual type is swapped for the expected type of the requested kind
      // unless the caller asked for CONTEXTUAL_WITH_OVERLOADS.
      JSType expectedType = (contextualExpectedType instanceof TypeScriptOverloadContextualType &&
                             expectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS)
                      ? getParameterParentExpectedType(fun, expectedTypeKind, parentOfFunction)
                      : contextualExpectedType;
      if (expectedType == null) return null;

      JSType signature = getParameterTypeForSignature(fun, expectedTypeKind, paramIndex, callExpr, methodExpr, expectedType, resolve);
      return overrideStrictnessByExpectedType(expectedType, signature);
    }

    // Without a unique callee, the index is read from the contextual type, with the call
    // expression as the dialect context.
    return getSimpleParameterExpectedType(contextualExpectedType, callExpr, paramIndex);
  }

  /**
   * Keeps current but copies strictness from the expected type's source; if either is null,
   * current is returned unchanged.
   */
  private static @Nullable JSType overrideStrictnessByExpectedType(@Nullable JSType expected, @Nullable JSType current) {
    if (expected == null || current == null) return current;
    return current.copyWithStrict(expected.isSourceStrict());
  }

  /**
   * For each function type in the expected type, it takes the parameter at paramIndex. It
   * substitutes generics inferred by matching fun's own signature against that type, runs the
   * result through the dialect's generic evaluation function for this call and callee, and, for
   * contextual kinds, fills remaining generics with the callee's defaults. Per-signature results
   * are merged by common type.
   */
  private static @Nullable JSType getParameterTypeForSignature(@NotNull JSFunction fun,
                                                               @NotNull JSExpectedTypeKind expectedTypeKind,
                                                               int paramIndex,
                                                               @NotNull PsiElement callExpr,
                                                               @NotNull JSExpression methodExpr,
                                                               @NotNull JSType expectedType,
                                                               @NotNull PsiElement resolve) {
    JSType parameterType = null;

    Collection<JSType> functionTypes = JSTypeUtils.getFunctionType(expectedType, false, callExpr).collect(Collectors.toList());
    List<JSFunctionTypeImpl> result = StreamEx.of(functionTypes).select(JSFunctionTypeImpl.class).nonNull().toList();

    JSFunctionType functionLike =
      TypeScriptTypeParser.buildFunctionType(fun).copyWithReturnType(JSAnyType.get(fun, true)); // it can be object literal with no return type

    // The position of fun among the call's arguments tells the generic evaluator which argument is
    // being typed.
    final int indexOfFunctionExpression = ExpectedTypeEvaluator.getParameterIndexInArgumentList(((JSCallExpression)callExpr).getArgumentList(), fun);
    final JSGenericTypesEvaluator.GenericEvaluationContext context =
      new JSGenericTypesEvaluator.GenericEvaluationContext(null, indexOfFunctionExpression, expectedTypeKind);

    JSGenericTypeEvaluationFunction function =
      JSDialectSpecificHandlersFactory
        .forElement(methodExpr)
        .getTypeEvaluationHelper()
        .getGenericTypeEvaluator()
        .getEvaluationFunction((JSCallLikeExpression)callExpr, resolve, context);

    for (JSFunctionTypeImpl type : result) {
      JSType currentType = JSContextTypeEvaluator.getTypeByFunctionParamIndex(type, paramIndex);
      if (currentType == null) continue;

      JSTypeSubstitutor values = JSGenericTypesEvaluatorBase.findAndIntersectGenericsTypeValues(functionLike, type, fun);
      currentType = function.evaluate(JSTypeUtils.applyGenericArguments(currentType, values));
      // Generic parameters still unbound after inference fall back to the defaults declared on the
      // resolved callee.
      if (expectedTypeKind.isContextual()) {
        JSTypeSubstitutor defaults = JSGenericTypesEvaluatorBase.getSubstitutorForDefaultParameters(resolve);
        currentType = JSTypeUtils.applyGenericArguments(currentType, defaults);
      }
      parameterType = parameterType == null
                      ? currentType
                      : JSTypeUtils.getCommonType(parameterType, currentType, DialectDetector.dialectOfElement(callExpr), false);
    }
    return parameterType;
  }

  /**
   * Reads the parameter at paramIndex from every function type in expectedType and merges them by
   * common type. A rest parameter is narrowed to one element. For (a, ...r: [string, number]),
   * paramIndex 2 gives index 2 - 2 + 1 = 1, so number. A non-tuple rest, or an index outside the
   * tuple, yields the iterable's component type.
   */
  private static @Nullable JSType getSimpleParameterExpectedType(@Nullable JSType expectedType,
                                                               @NotNull PsiElement context,
                                                               final int paramIndex) {
    List<JSFunctionTypeImpl> result = StreamEx.of(JSTypeUtils.getFunctionType(expectedType, false, context))
      .select(JSFunctionTypeImpl.class).toList();

    JSType parameterType = null;

    for (JSFunctionTypeImpl type : result) {
      JSType currentType = JSContextTypeEvaluator.getTypeByFunctionParamIndex(type, paramIndex);
      if (currentType instanceof JSRestTypeImpl) {
        final JSType iterableType = ((JSRestTypeImpl)currentType).getIterableType();
        final int index = paramIndex - type.getParameters().size() + 1;
        if (iterableType instanceof JSTupleType && index >= 0 && ((JSTupleType)iterableType).hasTypeByIndex(index)) {
          currentType = ((JSTupleType)iterableType).getTypeByIndex(index);
        } else {
          currentType = new JSIterableComponentTypeImpl(iterableType, currentType.getSource());
        }
      }

      parameterType = parameterType != null && currentType != null
                      ? JSTypeUtils.getCommonType(parameterType, currentType, DialectDetector.dialectOfElement(context), false)
                      : currentType;
    }
    return overrideStrictnessByExpectedType(expectedType, parameterType);
  }

  /**
   * Returns the only element declaring type parameters, or null if two or more do. When none do,
   * it returns the sole element if exactly one was resolved, and null for several; an empty
   * collection gives null through getFirstItem.
   */
  private static @Nullable PsiElement findTypeArgumentsOwner(@NotNull Collection<PsiElement> elements) {
    PsiElement typeOwner = null;
    for (PsiElement element : elements) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(element);
      if (parameters.length > 0) {
        if (typeOwner == null) {
          typeOwner = element;
        }
        else {
          // more than one element has type parameters
          return null;
        }
      }
    }

    if (typeOwner != null) {
      return typeOwner;
    }
    else if (elements.size() > 1) {
      return null;
    }
    else {
      return ContainerUtil.getFirstItem(elements);
    }
  }
}
