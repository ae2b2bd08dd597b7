/*
 * Works out the type of a JavaScript expression from the expression itself. evaluate picks a case
 * by expression kind. Literals, stub-based object, function and class expressions, boolean and '+'
 * binary operators, and parenthesized or assignment wrappers get a type here. Array, conditional,
 * new, call, reference, indexed-access and this expressions go to protected hooks that return null
 * unless a subclass overrides them. Recursion always goes back through evaluate, so helpers such
 * as getArrayNestedTypes use a subclass's overrides. Static helpers combine '+' operand types and
 * wrap a type in property or index accesses taken from an evaluation context.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToDestructuringElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.evaluable.JSNumericIndexerAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalTypeEvaluatorBase {

  /**
   * The literal check comes first, so signed literals such as -1 are typed as constants before the
   * other cases. The null check sits after several instanceof tests, which are all false for null;
   * a null expression yields the undefined type. Any kind not listed yields null.
   */
  @Nullable
  protected JSType evaluate(@Nullable JSExpression expr) {
    if (JSSymbolUtil.isLiteralOrLiteralWithSign(expr)) {
      return JSTypeEvaluator.getTypeFromConstant(expr);
    }
    else if (expr instanceof JSArrayLiteralExpression) {
      return getArrayLiteralExpressionType((JSArrayLiteralExpression)expr);
    }
    else if (expr instanceof JSObjectLiteralExpression) {
      return getObjectLiteralExpressionType((JSObjectLiteralExpression)expr);
    }
    else if (expr instanceof JSConditionalExpression) {
      return getConditionalExpressionType((JSConditionalExpression)expr);
    }
    else if (expr instanceof JSParenthesizedExpression) {
      // Parentheses are transparent: (x) is typed exactly as x.
      return evaluate(((JSParenthesizedExpression)expr).getInnerExpression());
    }
    else if (expr instanceof JSAssignmentExpression) {
      // An assignment's value is its right operand, so `a = "s"` is typed like the literal "s".
      return evaluate(((JSAssignmentExpression)expr).getROperand());
    }
    else if (expr instanceof JSIndexedPropertyAccessExpression) {
      return getIndexedPropertyAccessExpressionType((JSIndexedPropertyAccessExpression)expr);
    }
    else if (expr == null) {
      return new JSUndefinedType(createTypeSource(null));
    }
    else if (expr instanceof JSNewExpression) {
      return getNewExpressionType((JSNewExpression)expr);
    }
    else if (expr instanceof JSCallExpression) {
      JSExpression methodExpression = ((JSCallExpression)expr).getMethodExpression();
      // Calls and tagged templates share one hook; the callee is passed separately so the hook
      // need not re-extract it.
      return getCallLikeExpressionType((JSCallExpression)expr, methodExpression);
    }
    else if (expr instanceof ES6TaggedTemplateExpression) {
      JSExpression tag = ((ES6TaggedTemplateExpression)expr).getTag();
      // For a tagged template the tag plays the callee's role.
      return getCallLikeExpressionType((JSCallLikeExpression)expr, tag);
    }
    else if (expr instanceof JSReferenceExpression) {
      return getReferenceExpressionType((JSReferenceExpression)expr);
    }
    else if (expr instanceof JSFunctionExpression) {
      return getFunctionExpressionType((JSFunctionExpression)expr);
    }
    else if (expr instanceof JSThisExpression) {
      return getThisExpressionType(expr); // defined in subclass
    }
    else if (expr instanceof JSBinaryExpression) {
      return getBinaryExpressionType((JSBinaryExpression)expr);
    }
    else if (expr instanceof JSClassExpression) {
      return getClassExpression((JSClassExpression)expr);
    }
    return null;
  }

  /**
   * Only stub-based class expressions get a type, a JSStubBasedExpressionType wrapping the element
   * itself; any other class expression gives null.
   */
  @SuppressWarnings("unused")
  protected JSType getClassExpression(@NotNull JSClassExpression classExpression) {
    if (classExpression instanceof StubBasedPsiElement) {
      return new JSStubBasedExpressionType((StubBasedPsiElement)classExpression, createTypeSource(classExpression));
    }
    return null;
  }

  /**
   * Operators in BOOLEAN_RESULT_OPERATIONS give boolean without looking at either operand. For
   * '+', a string left operand decides the result at once, so for `"a" + f()` the right side is
   * never evaluated. Otherwise both operand types go to evaluatePlusForExpandedTypes. Every other
   * operator gives null.
   */
  @Nullable
  protected JSType getBinaryExpressionType(@NotNull JSBinaryExpression expr) {
    final ASTNode operation = expr.getOperationNode();

    // Without an operator node the expression cannot be classified, so no type is reported.
    if (operation == null) return null;

    final IElementType optionTokenType = operation.getElementType();
    if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(optionTokenType)) {
      return new JSBooleanType(true, createTypeSource(expr), JSTypeContext.INSTANCE);
    }
    else if (optionTokenType == JSTokenTypes.PLUS) {
      final JSType lType = evaluate(expr.getLOperand());

      if (lType instanceof JSStringType) {
        return createPrimitiveStringType(expr);
      }

      final JSType rType = evaluate(expr.getROperand());

      // Gives string if the right side is a string, or a numeric or bigint type for matching
      // numeric operands. Mixed pairs such as number + boolean fall through to null.
      JSType locallyEvaluatedType = evaluatePlusForExpandedTypes(expr, lType, rType);
      if (locallyEvaluatedType != null) {
        return locallyEvaluatedType;
      }
    }
    return null;
  }

  @NotNull
  private static JSStringType createPrimitiveStringType(@NotNull JSBinaryExpression expr) {
    return new JSStringType(true, createTypeSource(expr), JSTypeContext.INSTANCE);
  }

  @Nullable
  @SuppressWarnings("unused")
  private static JSType getFunctionExpressionType(@NotNull JSFunctionExpression functionExpression) {
    if (functionExpression instanceof StubBasedPsiElement) {
      return new JSStubBasedExpressionType((StubBasedPsiElement)functionExpression, createTypeSource(functionExpression));
    }
    return null;
  }

  /**
   * Every type built in this class gets its source from here with the factory's second argument
   * set to true. The element may be null, as for the undefined type of a missing expression.
   */
  @NotNull
  protected static JSTypeSource createTypeSource(@Nullable final PsiElement expr) {
    return JSTypeSourceFactory.createTypeSource(expr, true);
  }
  /**
   * This hook and the ones below return null in this class, so evaluate reports no type for these
   * kinds unless a subclass overrides them.
   */
  @Nullable
  protected JSType getThisExpressionType(@NotNull JSExpression expr) {
    return null;
  }

  @Nullable
  protected JSType getNewExpressionType(@NotNull JSNewExpression expr) {
    return null;
  }

  @Nullable
  protected JSType getReferenceExpressionType(@NotNull JSReferenceExpression expr) {
    return null;
  }
  @Nullable
  protected JSType getIndexedPropertyAccessExpressionType(@NotNull JSIndexedPropertyAccessExpression expr) {
    return null;
  }


  /**
   * Same pattern as class expressions: only stub-based object literals are typed, by wrapping the
   * element.
   */
  @Nullable
  protected JSType getObjectLiteralExpressionType(@NotNull JSObjectLiteralExpression expr) {
    if (expr instanceof StubBasedPsiElement) {
      return new JSStubBasedExpressionType((StubBasedPsiElement)expr, createTypeSource(expr));
    }
    return null;
  }

  @Nullable
  protected JSType getArrayLiteralExpressionType(@NotNull JSArrayLiteralExpression expr) {
    return null;
  }

  @Nullable
  protected JSType getConditionalExpressionType(@NotNull JSConditionalExpression expr) {
    return null;
  }

  /**
   * methodExpression is the call's method expression or the template's tag, and may be null.
   */
  @Nullable
  protected JSType getCallLikeExpressionType(@NotNull JSCallLikeExpression expr, @Nullable JSExpression methodExpression) {
    return null;
  }

  /**
   * Applies the context's elements in order, each wrapping the current type. A property element
   * named p turns T into a qualified reference T.p. An indexed destructuring element with index 2
   * turns T into a numeric access T[2]. For example, [property "a", index 0] gives (T.a)[0]. Each
   * wrapper reuses the source of the type it wraps. An empty list returns type unchanged.
   */
  @Nullable
  public static JSType applyEvaluateContext(@NotNull final JSType type, @NotNull final JSEvaluationResultContext context) {
    JSType result = type;
    for (JSApplyContextElement applyElement : context.getJSElementsToApply()) {
      if (applyElement instanceof JSApplyPropertyElement) {
        result = new JSQualifiedReferenceType(((JSApplyPropertyElement)applyElement).getName(), result, result.getSource());
      }
      else if (applyElement instanceof JSApplyIndexedAccessToDestructuringElement) {
        int index = ((JSApplyIndexedAccessToDestructuringElement)applyElement).getIndex();
        // Index -1 cannot be expressed as a numeric access, so the whole result becomes null,
        // discarding any wrapping already done.
        if (index == -1) {
          result = null;
          break;
        }
        result = new JSNumericIndexerAccessType(index, result, result.getSource());
      }
      else {
        // Any other element kind also makes the result null.
        result = null;
        break;
      }
    }

    return result;
  }
  /**
   * Checks run in a fixed order. A string on either side wins, even if the other side is null. An
   * int/uint pair gives int, any other mix of number, int and uint gives number, and bigint needs
   * bigint on both sides. So int + number gives number, while number + bigint or a null numeric
   * operand gives null.
   */
  @Nullable
  public static JSType evaluatePlusForExpandedTypes(@NotNull PsiElement context, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      return new JSStringType(true, createTypeSource(context), JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) && (rProcType instanceof JSIntType ||
                                                                                     rProcType instanceof JSUintType)) {
      // This branch must come before the number branch, which also accepts int/uint pairs and
      // would otherwise turn int + int into number.
      return new JSIntType(true, createTypeSource(context), JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType ||
              lProcType instanceof JSUintType) &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      return new JSNumberType(true, createTypeSource(context), JSTypeContext.INSTANCE);
    }
    else if (lProcType instanceof JSBigIntType && rProcType  instanceof JSBigIntType) {
      return new JSBigIntType(true, createTypeSource(context), JSTypeContext.INSTANCE);
    }
    return null;
  }
  /**
   * Types each element through evaluate, in order. It gives up with null on the first spread
   * element, on the first element whose type is null after optional widening, or once more than
   * limitCount elements are collected. With limitCount 2, [1, 2, 3] fails after its third element.
   * An empty array gives an empty list.
   */
  @Nullable
  protected List<JSType> getArrayNestedTypes(@NotNull JSArrayLiteralExpression expr, int limitCount, boolean widening) {
    List<JSType> result = new SmartList();

    for (JSExpression element : StreamEx.of(expr.getExpressionStream())) {
      if (element instanceof JSSpreadExpression) return null;
      JSType locallyEvaluatedElementType = evaluate(element);

      // With widening on, each element type is passed through JSWidenType.createWidening before
      // the null check, so the check applies to the widened value.
      locallyEvaluatedElementType = widening ? JSWidenType.createWidening(locallyEvaluatedElementType, null) : locallyEvaluatedElementType;
      if (locallyEvaluatedElementType == null) {
        return null;
      }
      else {
        result.add(locallyEvaluatedElementType);
      }

      // The check runs after adding, so exactly limitCount elements still pass; limitCount 0
      // rejects any non-empty array.
      if (result.size() > limitCount) return null;
    }

    return result;
  }
}
