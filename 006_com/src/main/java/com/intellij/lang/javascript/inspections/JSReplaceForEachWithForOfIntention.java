/*
 * Rewrites a forEach call that forms a statement into a for-of loop. isAvailable locates the call
 * from the given element and requires that it is a forEach call whose parent, ignoring
 * parentheses, is a statement. It also requires that the receiver passes the iterable check and
 * that the callback has few enough parameters. invoke repeats the lookups, asks
 * JSConvertLoopsUtils for the loop statement and replaces the statement with it. Subclasses can
 * override the iterable check and the statement builder.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReplaceForEachWithForOfIntention extends JavaScriptIntention implements ES6CoolRefactoring {

  /**
   * Chooses how findFunctionCall locates the call: through the enclosing callback when true, or by
   * climbing up from the element when false.
   */
  private final boolean myFromInnerFunction;

  private static class Holder {
    /**
     * Token types that stand for their parent node when they are the given element: dots, commas,
     * brackets, parentheses and the other listed access tokens.
     */
    private static final TokenSet PRIMITIVES = TokenSet.create(
          JSTokenTypes.DOT, JSTokenTypes.ELVIS, JSElementTypes.DOT_SHARP, JSTokenTypes.COMMA, JSTokenTypes.LBRACKET,
          JSTokenTypes.RBRACKET, JSTokenTypes.LPAR, JSTokenTypes.RPAR);
  }

  public JSReplaceForEachWithForOfIntention() {
    this(false);
  }

  public JSReplaceForEachWithForOfIntention(boolean fromInnerFunction) {
    myFromInnerFunction = fromInnerFunction;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor,
                             @NotNull PsiElement element) {
    return super.isAvailable(project, editor, element) && ES6CoolRefactoring.isEs6Compatible(element) && isAvailable(element);
  }

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     @NotNull PsiElement element) throws IncorrectOperationException {
    JSCallExpression callExpression = findFunctionCall(element);
    if (callExpression == null) return;

    // This parent is the statement that gets replaced; isAvailable has already required it to be a
    // JSStatement.
    PsiElement jsStatement = JSUtils.getParentSkipParentheses(callExpression);
    if (jsStatement == null) return;

    JSFunction function = JSConvertLoopsUtils.getFunction(callExpression);
    if (function == null) return;

    JSStatement forInStatement = getStatement(callExpression, function);
    if (forInStatement == null) return;

    // The whole statement is swapped, so arr.forEach(f); is replaced by the loop itself.
    jsStatement.replace(forInStatement);
  }

  /**
   * By default the conversion is refused when the call is on an object literal.
   */
  protected boolean isAvailableForIterable(@NotNull JSCallExpression callExpression) {
    return !JSConvertLoopsUtils.isCallExpressionObjectLiteral(callExpression);
  }

  @Nullable
  protected JSStatement getStatement(@NotNull JSCallExpression callExpression, @NotNull JSFunction function) {
    return JSConvertLoopsUtils.getForInStatementFromCall(callExpression, function, JSConvertLoopsUtils.LoopType.FOR_OF);
  }

  protected boolean isAvailable(@NotNull PsiElement element) {
    JSCallExpression callExpression = findFunctionCall(element);
    if (callExpression == null || !JSConvertLoopsUtils.isForEachCall(callExpression)) return false;

    PsiElement jsStatement = JSUtils.getParentSkipParentheses(callExpression);
    if (!(jsStatement instanceof JSStatement)) return false;

    if (!isAvailableForIterable(callExpression)) return false;

    JSFunction function = JSConvertLoopsUtils.getFunction(callExpression);
    // Array receivers accept a callback with up to 2 parameters, other receivers only 1. On an
    // array, (a, b) => ... passes while (a, b, c) => ... does not, and a missing function fails as
    // well.
    int numberOfArguments = JSConvertLoopsUtils.isArrayType(callExpression) ? 2 : 1;
    return function != null && function.getParameters().length <= numberOfArguments;
  }

  @Nullable
  private JSCallExpression findFunctionCall(@NotNull PsiElement element) {
    // In this mode the nearest function expression must sit directly in an argument list whose
    // parent is a call, and that call is returned; otherwise the result is null, with no fallback
    // to the climbing below.
    if (myFromInnerFunction) {
      JSFunctionExpression functionExpression = (JSFunctionExpression)PsiTreeUtil
        .getParentOfType(element, JSFunctionExpression.class);
      if (functionExpression != null && functionExpression.getParent() instanceof JSArgumentList) {
        PsiElement grandParent = functionExpression.getParent().getParent();
        if (grandParent instanceof JSCallExpression) {
          return (JSCallExpression)grandParent;
        }
      }
      return null;
    }

    if (element instanceof JSCallExpression) {
      return (JSCallExpression)element;
    }
    // Climbs from a token to a node. A punctuation or operator token moves to its parent, an
    // identifier to its reference, and a literal token to its literal expression. For example, an
    // element on forEach in a.forEach(f) becomes the reference a.forEach.
    if (Holder.PRIMITIVES.contains(element.getNode().getElementType()) ||
        JSTokenTypes.OPERATIONS.contains(element.getNode().getElementType())) {
      element = element.getParent();
    }
    if (element.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      element = element.getParent();
    }
    if (JSTokenTypes.LITERALS.contains(element.getNode().getElementType()) && element.getParent() instanceof JSLiteralExpression) {
      element = element.getParent();
    }
    // Leaves enclosing non-reference expressions until a reference is reached or the parent is no
    // longer an expression.
    while (element instanceof JSExpression && !(element instanceof JSReferenceExpression)) {
      element = element.getParent();
    }
    if (element instanceof JSReferenceExpression) {
      // The top of the reference chain must be a call expression for a match; anything else yields
      // null.
      PsiElement call = JSResolveUtil.getTopReferenceParent(element);
      if (call instanceof JSCallExpression) {
        return (JSCallExpression)call;
      }
    }
    return null;
  }


  @NotNull
  @Override
  public String getText() {
    return JavaScriptBundle.message("js.convert.for.each.to.for.of.intention.family");
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    // The family name and the displayed text are the same message.
    return getText();
  }
}
