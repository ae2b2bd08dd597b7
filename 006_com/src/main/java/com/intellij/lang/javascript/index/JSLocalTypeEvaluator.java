/*
 * Builds JSType values for JavaScript expressions from their syntax, by overriding the per-kind
 * hooks of JSLocalTypeEvaluatorBase. Most results are evaluable types, such as references,
 * qualified references, call, new and indexed-access types, built from the types of
 * subexpressions. The hooks get those types by calling evaluate recursively on the same evaluator
 * instance. evaluateTypeLocally creates a fresh evaluator for each top-level call.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalTypeEvaluator extends JSLocalTypeEvaluatorBase {
  /**
   * The contract declares a non-null result for a null argument; all the work is done by evaluate.
   */
  @Nullable
  @Contract("null -> !null")
  public static JSType evaluateTypeLocally(@Nullable JSExpression jsExpression) {
    return new JSLocalTypeEvaluator().evaluate(jsExpression);
  }

  @Nullable
  @Override
  protected JSType getThisExpressionType(@NotNull JSExpression expression) {
    // A context type found through the documentation utilities takes precedence; otherwise a
    // JSThisType is built from the expression's type source.
    final JSType contextType = JSDocumentationUtils.findContextType(expression);
    return contextType != null ? contextType : new JSThisType(createTypeSource(expression));
  }

  @Nullable
  @Override
  protected JSType getNewExpressionType(@NotNull JSNewExpression expression) {
    JSExpression methodExpression = expression.getMethodExpression();
    // A missing callee, or a callee whose type is null or any, leads to local namespace evaluation
    // of the whole new-expression, which may return null.
    JSType innerType = methodExpression != null ? evaluate(methodExpression) : JSAnyType.get(expression, false);
    if (innerType != null && !(innerType instanceof JSAnyType)) {
      return new JSApplyNewType(innerType, createTypeSource(expression));
    }
    return JSSymbolUtil.evaluateNamespaceLocally(expression);
  }

  @Nullable
  @Override
  protected JSType getReferenceExpressionType(@NotNull JSReferenceExpression expression) {
    final String referenceName = expression.getReferenceName();
    if (referenceName != null) {

      final JSExpression qualifier = expression.getQualifier();
      // An unqualified name first tries a predefined type. Qualified names nest recursively, so
      // `a.b.c` becomes a qualified reference c over a qualified reference b over the type of a. A
      // qualifier whose type is null makes the whole result null, as does a reference with no
      // name.
      if (qualifier == null) {
        JSType predefinedType = JSSymbolUtil.getPredefinedType(expression);
        if (predefinedType != null) return predefinedType;
        return new JSReferenceType(referenceName, createTypeSource(expression));
      }

      JSType qualifierType = evaluate(qualifier);
      if (qualifierType != null) {
        return new JSQualifiedReferenceType(referenceName, qualifierType, createTypeSource(expression));
      }
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getIndexedPropertyAccessExpressionType(@NotNull JSIndexedPropertyAccessExpression expression) {
    final JSExpression qualifier = expression.getQualifier();
    JSType qualifierType = evaluate(qualifier);
    // A null index type is still passed on; only a null qualifier type aborts with null.
    if (qualifierType != null) {
      JSType argumentType = evaluate(expression.getIndexExpression());
      return new JSApplyIndexedAccessType(qualifierType, argumentType, createTypeSource(expression));
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getArrayLiteralExpressionType(@NotNull JSArrayLiteralExpression expression) {
    // A null from the nested-type helper gives a null result.
    List<JSType> jsTypes = getArrayNestedTypes(expression, 5, false);
    if (jsTypes == null) return null;

    // When there are at least two element types and all are equivalent to the first, the result is
    // an array of that type. One ProcessingContext is shared across the comparisons. A single
    // element, or any mismatch, falls through to a tuple of the listed types.
    if (jsTypes.size() > 1) {
      boolean allEquivalent = true;
      JSType firstType = jsTypes.get(0);
      final ProcessingContext processingContext = new ProcessingContext();
      for (int i = 1; i < jsTypes.size(); ++i) {
        if (!firstType.isEquivalentTo(jsTypes.get(i),
                                      processingContext,
                                      false)) {
          allEquivalent = false;
          break;
        }
      }
      if (allEquivalent) return new JSArrayTypeImpl(firstType, createTypeSource(expression));
    }

    return JSCompositeTypeFactory.createTupleType(
      createTypeSource(expression),
      jsTypes, false, -1, false);
  }

  @NotNull
  private List<JSType> getArguments(@NotNull JSCallLikeExpression expression) {
    // Evaluates each argument in order; elements are null where an argument's type could not be
    // evaluated.
    return ContainerUtil.map(expression.getArguments(), this::evaluate);
  }

  @Nullable
  @Override
  protected JSType getCallLikeExpressionType(@NotNull final JSCallLikeExpression expression,
                                             @Nullable final JSExpression methodExpression) {
    // Require calls are handled before the callee is evaluated, so their type never comes from the
    // callee.
    if (expression instanceof JSCallExpression && ((JSCallExpression)expression).isRequireCall()) {
      return qetRequireCallType(((JSCallExpression)expression));
    }

    JSType innerType = methodExpression != null ? evaluate(methodExpression) : null;
    // A callee of unknown or any type yields null rather than a call type, and then the arguments
    // are not evaluated.
    if (innerType != null && !(innerType instanceof JSAnyType)) {
      List<JSType> arguments = getArguments(expression);
      return new JSApplyCallType(innerType, arguments, createTypeSource(expression));
    }
    return null;
  }

  @Nullable
  private JSType qetRequireCallType(@NotNull final JSCallExpression requireCall) {
    if (!requireCall.isRequireCall()) {
      return null;
    }
    List<JSType> arguments = getArguments(requireCall);
    // Every argument is evaluated, but only the first is used; for `require("fs")` the result
    // wraps the type of the literal. Missing arguments, or a null type for the first one, give
    // null.
    if (arguments.size() >= 1 && arguments.get(0) != null) {
      return new JSRequireCallExpressionType(
        arguments.get(0),
        JSTypeSourceFactory.createTypeSource(requireCall, true));
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getConditionalExpressionType(@NotNull JSConditionalExpression expression) {
    final JSType thenType = evaluate(expression.getThen());
    final JSType elseType = evaluate(expression.getElse());

    final List<JSType> list = new SmartList<>();
    // Branches whose type is null are dropped. If only one branch remains, its type is returned as
    // a non-strict copy.
    ContainerUtil.addAllNotNull(list, thenType, elseType);
    if (!list.isEmpty()) {
      if (list.size() == 1) {
        return list.get(0).copyWithStrict(false);
      }
      else {
        // The common type is strict only when both branch types are strict. With both known,
        // getCommonType merges them under a type source for the whole conditional.
        boolean isStrictType = list.size() == 2 && list.get(0).isSourceStrict() &&
                               list.get(1).isSourceStrict();
        final JSTypeSource commonTypeSource = JSTypeSourceFactory.createTypeSource(expression, isStrictType);
        return JSCompositeTypeImpl.getCommonType(list, commonTypeSource, false);
      }
    }
    // Reached only when neither branch could be evaluated.
    return null;
  }
}
