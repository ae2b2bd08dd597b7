/*
 * Converts a `forEach` call statement such as `arr.forEach(function(x){...})` into a for-of loop,
 * offered only where the dialect supports for-of. findFunctionCall locates the call from the caret
 * element, either by climbing from tokens and references or, in inner-function mode, from inside
 * the callback. isAvailable requires a forEach call that stands as a statement, a callback, a
 * known collection type and only supported parameters. invoke repeats these lookups and replaces
 * the statement with the loop that getStatement builds, and subclasses may override getStatement
 * and isExpressionAcceptable.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.intentions.ES6ConvertMapToForOfIntention;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReplaceForEachWithForOfIntention extends JavaScriptIntention {
  private static class Holder {
    /**
     * Punctuation tokens; when the caret sits on one of these, findCallExpression starts from its
     * parent. The nested holder class creates the set on first use.
     */
    private static final TokenSet PRIMITIVES = TokenSet.create(JSTokenTypes.DOT, JSTokenTypes.ELVIS, JSElementTypes.DOT_SHARP, JSTokenTypes.COMMA, JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
                                                               JSTokenTypes.LPAR, JSTokenTypes.RPAR);
  }
  /**
   * True when the intention is offered from inside the callback function rather than on the call
   * itself.
   */
  private final boolean myFromInnerFunction;


  public JSReplaceForEachWithForOfIntention() {
    this(false);
  }

  public JSReplaceForEachWithForOfIntention(boolean fromInnerFunction) {
    myFromInnerFunction = fromInnerFunction;
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    return super.isAvailable(project, editor, element) &&
           DialectDetector.hasFeature(element, JSLanguageFeature.FOR_OF) &&
           isAvailable(element);
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    final JSCallExpression callExpression = findFunctionCall(element);
    if (callExpression == null) {
      return;
    }
    // The call with any surrounding parentheses skipped; this is the node replaced by the loop.
    PsiElement jsStatement = JSUtils.getParentSkipParentheses(callExpression);
    if (jsStatement == null) {
      return;
    }

    final JSFunction function = JSConvertLoopsUtils.getFunction(callExpression);
    if (function == null) {
      return;
    }

    // If the loop cannot be built, the code is left unchanged.
    final JSStatement forInStatement = getStatement(callExpression, function);
    if (forInStatement == null) {
      return;
    }
    jsStatement.replace(forInStatement);
  }

  @Nullable
  protected JSStatement getStatement(@NotNull JSCallExpression callExpression, @NotNull JSFunction function) {
    return JSConvertLoopsUtils.getForInStatementFromForEachCall(callExpression, function, JSConvertLoopsUtils.LoopType.FOR_OF);
  }

  protected boolean isAvailable(@NotNull PsiElement element) {
    final JSCallExpression callExpression = findFunctionCall(element);
    // The parent, with parentheses skipped, must be a statement, because the whole statement is
    // replaced by the loop.
    if (!JSConvertLoopsUtils.isForEachCall(callExpression) || !(JSUtils.getParentSkipParentheses(callExpression) instanceof JSStatement)) {
      return false;
    }

    final JSFunction function = JSConvertLoopsUtils.getFunction(callExpression);
    final JSType expressionType =
      JSResolveUtil.getExpressionJSType(JSConvertLoopsUtils.getCollectionExpression(callExpression));

    if (function == null || expressionType == null) {
      return false;
    }

    // An array-like collection with `indexOf` lets the callback take two parameters (element and
    // index); otherwise only one is accepted. For example, `arr.forEach((x, i) => ...)` qualifies
    // when `arr` is an array.
    final boolean hasIndexOf = JSConvertLoopsUtils.hasMemberInArrayLike(expressionType, "indexOf");
    if (!ES6ConvertMapToForOfIntention.hasOnlySupportedParameters(function, callExpression, hasIndexOf ? 2 : 1)) {
      return false;
    }

    return isExpressionAcceptable(function, callExpression, expressionType);
  }

  protected boolean isExpressionAcceptable(@NotNull JSFunction function,
                                           @NotNull JSCallExpression callExpression,
                                           @NotNull JSType expressionType) {
    final JSParameterListElement[] parameters = function.getParameters();
    // A destructured first parameter combined with an index parameter is rejected.
    if (parameters.length > 1 && parameters[0] instanceof JSDestructuringParameter) {
      return false;
    }

    // Collections whose type names are among the map iterables are rejected.
    return !JSConvertLoopsUtils.isTypeWithNames(expressionType, JSCommonTypeNames.MAP_ITERABLES);
  }

  @Nullable
  private JSCallExpression findFunctionCall(@NotNull PsiElement element) {
    if(myFromInnerFunction) {
      final JSFunctionExpression parent = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class);
      // The function expression must be a direct argument, so its grandparent is the call. For
      // example, the caret in the body of `arr.forEach(function(x){ ... })` reaches that call.
      if (parent != null && parent.getParent() instanceof JSArgumentList) {
        PsiElement grandParent = parent.getParent().getParent();
        if (grandParent instanceof JSCallExpression) {
          return (JSCallExpression)grandParent;
        }
      }
      return null;
    }

    return findCallExpression(element);
  }

  @Nullable
  public static JSCallExpression findCallExpression(@NotNull final PsiElement element) {
    PsiElement targetElement = element;
    if (targetElement instanceof JSCallExpression) return (JSCallExpression)targetElement;
    // On punctuation or an operator token, start from the enclosing element.
    if (Holder.PRIMITIVES.contains(targetElement.getNode().getElementType()) ||
        JSTokenTypes.OPERATIONS.contains(targetElement.getNode().getElementType())) {
      targetElement = targetElement.getParent();
    }
    // An identifier token moves up to its owning reference.
    if (targetElement.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      targetElement = targetElement.getParent();
    }
    // A literal token moves up to its literal expression.
    if (JSTokenTypes.LITERALS.contains(targetElement.getNode().getElementType()) &&
        targetElement.getParent() instanceof JSLiteralExpression) {
      targetElement = targetElement.getParent();
    }
    // Climbs through non-reference expressions until it reaches a reference or a non-expression.
    while (targetElement instanceof JSExpression && !(targetElement instanceof JSReferenceExpression)) {
      targetElement = targetElement.getParent();
    }
    if (targetElement instanceof JSReferenceExpression) {
      // Takes the top of the reference chain; for example, the caret on `arr` in
      // `arr.forEach(...)` climbs to `arr.forEach`, whose parent is the call.
      PsiElement call = JSResolveUtil.getTopReferenceParent(targetElement);
      if (call instanceof JSCallExpression) {
        return (JSCallExpression)call;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public String getText() {
    return JavaScriptBundle.message("js.convert.for.each.to.for.of.intention.family");
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    // The family name is the same text as the intention name.
    return getText();
  }
}
