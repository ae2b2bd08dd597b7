/*
 * Offers to swap the two arguments of a call when the callee resolves to a function whose two
 * declared parameters have equivalent types. isAvailable does all the checking and sets the menu
 * text. invoke repeats only the step to the argument list and casts without checks, so it relies
 * on isAvailable having passed. The swap builds a dummy call f(second, first) from the argument
 * texts and replaces the whole argument list with that call's list.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class JSSwapMethodCallArgumentsIntention extends JavaScriptIntention {
  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }

    PsiElement elem = element;
    // The element may be the argument list or a direct child of it, such as an argument or a
    // comma; deeper positions get no offer.
    if (!(elem instanceof JSArgumentList)) {
      elem = elem.getParent();
    }
    if (!(elem instanceof JSArgumentList)) {
      return false;
    }

    final JSArgumentList list = (JSArgumentList)elem;
    final JSExpression[] args = list.getArguments();
    if (args.length != 2) {
      return false;
    }

    final PsiElement callExpr = elem.getParent();
    if (!(callExpr instanceof JSCallExpression)) {
      return false;
    }

    final JSCallExpression expr = (JSCallExpression)callExpr;
    final JSExpression expression = expr.getMethodExpression();
    if (!(expression instanceof JSReferenceExpression)) {
      return false;
    }
    final JSReferenceExpression ref = (JSReferenceExpression)expression;
    // Only references that resolve to a function can be checked; unresolved or non-function
    // callees get no offer.
    final PsiElement resolve = ref.resolve();
    if (!(resolve instanceof JSFunction)) {
      return false;
    }
    final JSFunction method = (JSFunction)resolve;
    final JSParameterList parameterList = method.getParameterList();
    if (parameterList == null) {
      return false;
    }
    final JSParameterItem[] parameters = parameterList.getCallParameters();
    if (parameters.length != 2) {
      return false;
    }
    final JSType type0 = parameters[0].getType();
    final JSType type1 = parameters[1].getType();
    // Two missing types count as equal and one missing type as a mismatch; otherwise
    // isEquivalentTo decides, with a null context.
    if (type0 == null ? type1 != null : !type0.isEquivalentTo(type1, null)) {
      return false;
    }
    // Each argument's text is cut to 20 characters, with an ellipsis when longer, to keep the
    // action name short.
    setText(JSBundle.message("js.swap.$0.and.$1", StringUtil.first(args[0].getText(), 20, true),
                             StringUtil.first(args[1].getText(), 20, true)));
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    PsiElement elem = element;
    if (!(elem instanceof JSArgumentList)) {
      elem = elem.getParent();
    }
    final JSArgumentList list = (JSArgumentList)elem;
    final JSExpression[] args = list.getArguments();
    // The arguments are copied as text and reparsed inside the dummy call; the original argument
    // nodes go away with the old list.
    final JSCallExpression expr = (JSCallExpression)JSChangeUtil
      .createExpressionFromText(project, "f(" + args[1].getText() + ", " + args[0].getText() + ");")
      .getPsi(JSCallExpression.class);
    final JSArgumentList expressionList = expr.getArgumentList();

    list.replace(expressionList);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    final String message = JSBundle.message("js.swap.arguments");
    return message;
  }
}
