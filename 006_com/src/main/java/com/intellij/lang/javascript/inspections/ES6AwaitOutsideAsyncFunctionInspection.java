/*
 * Inspection that reports await expressions and for-await loops placed where await is not allowed,
 * offering quick fixes where it can. Each case goes through hasValidParentForAwait: an enclosing
 * function must be async; with no function, the outermost statement must sit directly in an ES6
 * module file or in embedded content of a JSEmbeddedContentElementType. The enclosing function is
 * handed back through a Ref so getAsyncFunctionFixes can offer to make it async, or, for a forEach
 * callback, to turn the call into a for-of loop.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6AwaitOutsideAsyncFunctionInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      private boolean hasValidParentForAwait(PsiElement node, Ref<JSFunction> functionRef) {
        // Only the nearest enclosing function decides; it is also stored in functionRef so the
        // fixes can target it.
        JSFunction parentFunction = PsiTreeUtil.getContextOfType(node, JSFunction.class);
        if (parentFunction != null) {
          functionRef.set(parentFunction);
          return parentFunction.isAsync();
        }

        // outside any function: climb to the outermost statement to check for a top-level await context
        JSStatement statement = PsiTreeUtil.getContextOfType(node, JSStatement.class);
        // Climbs through nested statements to the outermost one, stepping over a case clause to
        // reach its switch. Example: await in a case of a switch inside an if climbs to the
        // switch, then the if, and stops at the if whose parent is not a statement.
        while (statement != null) {
          PsiElement parent = statement.getParent();
          if (parent instanceof JSCaseClause) {
            parent = parent.getParent();
          }
          if (parent instanceof JSStatement) {
            statement = (JSStatement)parent;
          }
          else {
            break;
          }
        }

        // With no enclosing statement at all the check fails and the await is reported.
        if (statement != null) {
          PsiElement parent = statement.getParent();
          // A file counts only when its module status is ES6; other files fall through to the
          // embedded-content check.
          if (parent instanceof JSFile && ((JSFile)parent).getModuleStatus() == JSFile.ModuleStatus.ES6) {
            return true;
          }
          // Embedded content is accepted only when its element type is a
          // JSEmbeddedContentElementType.
          if (parent instanceof JSEmbeddedContent && PsiUtilCore.getElementType(parent) instanceof JSEmbeddedContentElementType) {
            return true;
          }
        }
        return false;
      }

      @Override
      public void visitJSPrefixExpression(JSPrefixExpression node) {
        if (node.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
          Ref<JSFunction> functionRef = Ref.create();
          if (!hasValidParentForAwait(node, functionRef)) {
            // The problem is placed on the first child, the await keyword of the prefix
            // expression, not the whole expression.
            holder.registerProblem(node.getFirstChild(),
                                   JavaScriptBundle.message("js.possibly.async.function.error.description"),
                                   getAsyncFunctionFixes(functionRef.get()));
          }
        }
      }

      @Override
      public void visitJSForInStatement(JSForInStatement node) {
        if (node.isForAwait()) {
          Ref<JSFunction> functionRef = Ref.create();
          if (!hasValidParentForAwait(node, functionRef)) {
            String message = JavaScriptBundle.message("javascript.validation.message.for.await.no.async.context");
            ASTNode awaitNode = node.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD);
            // Without an await token no range can be built, so nothing is reported.
            if (awaitNode != null) {
              // The range is relative to the loop start and ends after await, e.g. a loop at
              // offset 100 whose await ends at 109 gives 0..9, covering 'for await'.
              TextRange range = new TextRange(0, awaitNode.getTextRange().getEndOffset() - node.getTextRange().getStartOffset());
              holder.registerProblem(node, range, message,  getAsyncFunctionFixes(functionRef.get()));
            }
          }
        }
      }
    };
  }

  /**
   * No function (top-level await) gets no fix. A function that is not a callback argument gets the
   * make-async fix. A function expression passed as an argument gets the for-of fix only when the
   * call's method is named forEach; any other callback gets none.
   */
  private static LocalQuickFix @NotNull [] getAsyncFunctionFixes(@Nullable JSFunction parentFunction) {
    if (parentFunction == null) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    else if (!isCallbackParameter(parentFunction)) {
      return new LocalQuickFix[]{JSFixFactory.getInstance().createMakeFunctionAsyncFix(parentFunction)};
    }
    else {
      PsiElement parent = parentFunction.getParent();
      if (!isCallbackParameter(parentFunction)) {
        return new LocalQuickFix[]{JSFixFactory.getInstance().createMakeFunctionAsyncFix(parentFunction)};
      }

      if (parent instanceof JSArgumentList) {
        final JSCallExpression callExpression = ObjectUtils.tryCast(parent.getParent(), JSCallExpression.class);
        if (callExpression != null) {
          final JSExpression expression = callExpression.getMethodExpression();
          // Only the reference name is compared, so a forEach on any receiver matches.
          if (expression instanceof JSReferenceExpression && "forEach".equals(((JSReferenceExpression)expression).getReferenceName())) {
            return new LocalQuickFix[]{JSFixFactory.getInstance().createForEachToForOfFix()};
          }
        }
      }
    }
    return LocalQuickFix.EMPTY_ARRAY;
  }

  /**
   * True only for a function expression whose direct parent is an argument list, i.e. passed
   * straight into a call.
   */
  private static boolean isCallbackParameter(final JSFunction function) {
    if (!(function instanceof JSFunctionExpression)) return false;
    return function.getParent() instanceof JSArgumentList;
  }
}
