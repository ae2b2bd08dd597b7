/*
 * Builds a JSType for a JavaScript expression from the expression's own syntax, without resolving
 * references. Each override below handles one expression kind and recurses through evaluate for
 * subexpressions. Most results are deferred types such as JSReferenceType,
 * JSQualifiedReferenceType, JSApplyCallType or JSApplyNewType, which record the syntax and wrap
 * the subexpression types, each with a type source pointing at the expression. Some syntax yields
 * a concrete type directly: array literals, predefined names, doc-comment context types and
 * namespaces. A fresh evaluator is created for each top-level request, so nothing carries over
 * between calls.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalTypeEvaluator extends JSLocalTypeEvaluatorBase {
  @Nullable
  @Contract("null -> !null")
  public static JSType evaluateTypeLocally(@Nullable JSExpression expression) {
    // Each call uses a new evaluator instance, so evaluations share no state.
    return new JSLocalTypeEvaluator().evaluate(expression);
  }

  @Nullable
  public static JSType evaluateReturnedTypeLocally(@NotNull JSFunction function) {
    final JSBlockStatement block = function.getBlock();
    // The block's last child is taken as the end point, and the nearest JSStatement before it is
    // the function's final statement; a function without a block has none.
    final JSStatement lastLocalStatement = block == null
                                           ? null
                                           : (JSStatement)PsiTreeUtil.getPrevSiblingOfType(block.getLastChild(), 
                                                                                           JSStatement.class);
    // Only a trailing return is considered, so a function whose last statement is an if or a loop
    // yields null even if it returns earlier.
    if (lastLocalStatement instanceof JSReturnStatement) {
      final JSExpression returned = ((JSReturnStatement) lastLocalStatement).getExpression();
      return evaluateTypeLocally(returned);
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getThisExpressionType(@NotNull JSExpression expression) {
    // A context type declared in a doc comment takes precedence over the deferred JSThisType.
    final JSType typeFromComment = JSDocumentationUtils.findContextType(expression);
    if (typeFromComment != null) return typeFromComment;
    return new JSThisType(createTypeSource(expression));
  }

  @Nullable
  @Override
  protected JSType getNewExpressionType(@NotNull JSNewExpression newExpression) {
    final JSExpression method = newExpression.getMethodExpression();
    // A new expression without a callee is treated as any, which sends it to the namespace
    // fallback below.
    JSType type = (method != null) ? evaluate(method) : JSAnyType.get(newExpression, false);
    // Only a concrete callee type is wrapped; a null or any type falls back to evaluating the
    // expression as a namespace, giving null if that also fails.
    if (type != null && !(type instanceof JSAnyType)) {
      return new JSApplyNewType(type, createTypeSource(newExpression));
    }
    else {
      JSNamespaceEvaluationResult namespace = JSSymbolUtil.evaluateNamespaceLocally(newExpression);
      return namespace == null ? null : JSNamedTypeFactory.createNamespace(namespace.getQualifiedName(), namespace.getJSContext(), newExpression);
    }
  }

  @Nullable
  @Override
  protected JSType getReferenceExpressionType(@NotNull JSReferenceExpression expression) {
    final String referenceName = expression.getReferenceName();
    if (referenceName != null) {
      final JSExpression qualifier = expression.getQualifier();

      // An unqualified name first tries the predefined types and otherwise becomes a by-name
      // reference.
      if (qualifier == null) {
        JSType type = JSSymbolUtil.getPredefinedType(expression);
        if (type != null) return type;

        return new JSReferenceType(referenceName, createTypeSource(expression));
      }

      // Qualifiers recurse, so a.b.c becomes JSQualifiedReferenceType(c,
      // JSQualifiedReferenceType(b, JSReferenceType(a))) when a is not predefined; if any
      // qualifier cannot be evaluated the whole chain is null.
      final JSType qualifierType = evaluate(qualifier);
      if (qualifierType != null) {
        return new JSQualifiedReferenceType(referenceName, qualifierType, createTypeSource(expression));
      }
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getIndexedPropertyAccessExpressionType(@NotNull JSIndexedPropertyAccessExpression indexedPropertyAccessExpression) {
    final JSExpression qualifier = indexedPropertyAccessExpression.getQualifier();
    final JSType qualifierType = evaluate(qualifier);

    if (qualifierType != null) {
      // The index type is passed even when it is null; only a missing qualifier type yields null.
      final JSType argumentType = evaluate(indexedPropertyAccessExpression.getIndexExpression());
      return new JSApplyIndexedAccessType(qualifierType, argumentType, createTypeSource(indexedPropertyAccessExpression));
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getArrayLiteralExpressionType(@NotNull JSArrayLiteralExpression literal) {
    final List<JSType> components = getArrayNestedTypes(literal, 5, false);
    if (components == null) return null;
    // With two or more element types that are all equivalent to the first, the result is an array
    // of the first type. Compare [x, y] with equivalent types, which gives an array, to [x, "s"]
    // with differing types, which gives a tuple. A single element or an empty list always takes
    // the tuple path.
    if (components.size() > 1) {
      boolean allEquivalent = true;
      JSType typeToCompareWith = components.get(0);
      // One ProcessingContext is shared by all comparisons in this loop.
      ProcessingContext ctx = new ProcessingContext();
      for (int i = 1; i < components.size(); ++i) {
        final JSType type = components.get(i);
        if (!typeToCompareWith.isEquivalentTo(type, ctx, false)) {
          allEquivalent = false;
          break;
        }
      }
      if (allEquivalent) return new JSArrayTypeImpl(typeToCompareWith, createTypeSource(literal));
    }

    return JSCompositeTypeFactory.createTupleType(createTypeSource(literal), components, false, -1, false);
  }

  @Nullable
  @Override
  protected JSType getCallLikeExpressionType(@NotNull final JSCallLikeExpression expression,
                                             @Nullable final JSExpression methodExpression) {
    // Require calls are handled before the general path, so their callee is never evaluated here.
    if (expression instanceof JSCallExpression && ((JSCallExpression)expression).isRequireCall()) {
      return qetRequireCallType((JSCallExpression)expression);
    }

    JSType type = (methodExpression != null) ? evaluate(methodExpression) : null;
    // Calls whose callee type is null or any give null instead of a call type built on an unknown
    // function.
    if (type != null && !(type instanceof JSAnyType)) {
      final List<JSType> argumentTypes = getArguments(expression);
      return new JSApplyCallType(type, argumentTypes, createTypeSource(expression));
    }
    return null;
  }

  @NotNull
  private List<JSType> getArguments(@NotNull final JSCallLikeExpression expression) {
    //noinspection ConstantConditions
    return ContainerUtil.map(expression.getArguments(), this::evaluate);
  }

  @Nullable
  private JSType qetRequireCallType(@NotNull JSCallExpression requireCall) {
    if (!requireCall.isRequireCall()) {
      return null;
    }


    List<JSType> args = getArguments(requireCall);
    final JSType dependency;
    // Only the first argument's type is used; a call with no arguments, or whose first argument
    // has no type, yields null. The type source is created as strict.
    if (args.size() >= 1 && ((dependency = args.get(0)) != null)) {
      return new JSRequireCallExpressionType(dependency, JSTypeSourceFactory.createTypeSource(requireCall, true));
    }
    return null;
  }

  @Nullable
  @Override
  protected JSType getConditionalExpressionType(@NotNull JSConditionalExpression expression) {
    JSType ifType = evaluate(expression.getThen());
    JSType elseType = evaluate(expression.getElse());

    List<JSType> commonTypes = new SmartList<>();
    // Branches with no type are dropped, so a one-sided result comes from the branch that could be
    // evaluated.
    ContainerUtil.addAllNotNull(commonTypes, ifType, elseType);
    if (commonTypes.isEmpty()) return null;
    else if (commonTypes.size() == 1) return commonTypes.get(0).copyWithStrict(false);
    // The common type is strict only when both branch types have strict sources.
    boolean isStrict = commonTypes.size() == 2 && commonTypes.get(0).isSourceStrict() && commonTypes.get(1).isSourceStrict();
    JSType commonType = JSCompositeTypeImpl.getCommonType(commonTypes, JSTypeSourceFactory.createTypeSource(expression, isStrict), false);
    return commonType;
  }
}
