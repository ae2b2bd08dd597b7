/*
 * Flags calls inside async functions whose promise-like result is neither awaited nor otherwise
 * consumed, offering a fix that inserts await. The visitor checks each function that is an async
 * context by walking its body and sending every call to validateCall. validateCall first reports
 * async callbacks passed to forEach, then filters by callee shape and by the call's surroundings
 * through needProcess, then resolves the call's type. Promise-like results are reported, except
 * returns outside a try and arrow bodies while myReportForPromises is off; AsyncIterableIterator
 * results used as a for-in/of collection get their own message.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.ES6InsertAwaitFix;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MissingAwaitInspection extends JSInspection {
  /**
   * Bound by name to the checkbox built in createOptionsPanel; when true, unawaited promises that
   * are returned are reported too, with the "for.returns" message.
   */
  public boolean myReportForPromises = false;

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public boolean visitAsFunction(JSFunction function) {
        check(function);
        return super.visitAsFunction(function);
      }

      private void check(JSFunction fun) {
        if (!ES6PsiUtil.isAsyncContext(fun)) return;
        // Nested functions are ignored in this walk, so calls inside a callback are not judged by
        // the async context of the function that encloses it.
        SyntaxTraverser.psiTraverser(fun)
                       .forceIgnore(Conditions.instanceOf(JSFunction.class))
                       .filter(JSCallExpression.class)
                       .forEach(e -> validateCall(e));
      }

      // Returns true only after reporting, which makes validateCall stop; e.g. items.forEach(async
      // x => ...) is reported on the function expression with a fix that rewrites it as for..of.
      private boolean reportIgnoredPromiseInForEach(@NotNull JSCallExpression node,
                                                   @NotNull JSReferenceExpression referenceExpression,

                                                   @Nullable String referenceName) {

        if (referenceExpression.getQualifier() != null && "forEach".equals(referenceName)) {
          final JSExpression[] arguments = node.getArguments();
          // Only single-argument forEach calls are considered; a call like forEach(fn, thisArg)
          // returns false and goes on to the normal checks.
          if (arguments.length != 1) return false;
          final JSFunctionExpression expression =
            ObjectUtils.tryCast(arguments [0], JSFunctionExpression.class);
          if (!ES6PsiUtil.isAsyncFunction(expression)) {
            return false;
          }
          holder.registerProblem(expression, JSBundle.message("js.inspection.promise.ignored.problem.descriptor", "forEach argument"),
                                 JSFixFactory.getInstance().createForEachToForOfFix());
          return true;
        }
        return false;
      }

      private void validateCall(final JSCallExpression node) {
        final JSReferenceExpression referenceExpression = ObjectUtils.tryCast(node.getMethodExpression(), JSReferenceExpression.class);
        if (referenceExpression == null) return;
        if (reportIgnoredPromiseInForEach(node, referenceExpression, referenceExpression.getReferenceName())) return;
        JSExpression qualifier = referenceExpression.getQualifier();
        // Only plain, dotted-name or this-qualified callees are checked. A call such as a().b() is skipped.
        if (qualifier != null && !(qualifier instanceof JSReferenceExpression) && !(qualifier instanceof JSThisExpression)) return;
        // Taking the outermost parenthesized expression makes (foo()) be judged by the context
        // around its parentheses, not by the parentheses themselves.
        final JSExpression parent = JSUtils.getTopmostParenthesizedOrSelf(node);
        final PsiElement grandParent = parent.getParent();
        if (!needProcess(parent, grandParent)) {
          return;
        }
        // Types that are not promise-like are never reported as missing await, except the
        // async-iterator case handled below.
        JSType type = JSResolveUtil.getExpressionJSType(node);
        if(!JSTypeUtils.isPromiseLikeType(type)) {
          // for..of
          if (type instanceof JSGenericTypeImpl) {
            // Unwraps a generic such as AsyncIterableIterator<T> to its base named type so the
            // qualified-name test can match it.
            type = ((JSGenericTypeImpl)type).getType();
          }
          if (type instanceof JSNamedType) {
            if ("AsyncIterableIterator".equals(((JSNamedType)type).getQualifiedName().getQualifiedName())) {
              // needProcess already returned false for a for-await collection, so only a plain
              // loop over an async iterator gets here and is reported.
              if (grandParent instanceof JSForInStatement) {
                holder.registerProblem(getHighlightedElement(node), JSBundle.message("js.missing.await.symbol.inspection.for.generator.name"),
                     new ES6InsertAwaitFix(node, true));
              }
            }
          }
          return;
        }

        boolean isInReturn = false;
        // Covers an arrow expression body such as async () => fetch(), where the call is the
        // returned value.
        if (grandParent instanceof JSFunctionExpression &&
            JSPsiImplUtils.tryGetArrowFunctionReturnExpression((JSFunction)grandParent) == parent
        ) {
          isInReturn = true;
          if (!myReportForPromises) return;
        }
        if (grandParent instanceof JSReturnStatement) {
          // The search stops at the enclosing function, so only a try in the same function counts;
          // a return inside such a try is reported whatever the option says, because a rejection
          // of an unawaited returned promise would not reach that try's catch.
          final JSTryStatement tryStatement = PsiTreeUtil.getParentOfType(parent, JSTryStatement.class, true, JSFunction.class);
          if(tryStatement == null) {
            isInReturn = true;
            if (!myReportForPromises) return;
          }
        }
        holder.registerProblem(getHighlightedElement(node),
                               JSBundle.message(
                                 myReportForPromises && isInReturn ? "js.missing.await.symbol.inspection.for.returns"
                                                                   : "js.missing.await.symbol.inspection.name"),
                               new ES6InsertAwaitFix(node, false));
      }

      @NotNull
      private PsiElement getHighlightedElement(JSCallExpression node) {
        // From validateCall the method expression is a reference and is highlighted; the call
        // itself is the fallback.
        final JSExpression result = (node.getMethodExpression() != null ? node.getMethodExpression() : node);
        return result;
      }
    };
    return visitor;
  }

  /**
   * Returns false when the value is already consumed: passed as an argument, assigned, used as a
   * qualifier as in foo().then(...), at file top level, the collection of for await, awaited, or
   * the initializer of a variable with a declared type. An untyped initializer such as const p =
   * fetch() falls through to true.
   */
  private static boolean needProcess(@NotNull final JSExpression expression, @Nullable final PsiElement parent) {
    //noinspection ConstantConditions
    if (parent == null ||
        parent instanceof JSArgumentList ||
        parent instanceof JSAssignmentExpression ||
        parent instanceof JSReferenceExpression ||
        parent instanceof JSFile) return false;
    if (parent instanceof JSForInStatement && ((JSForInStatement)parent).isForAwait() &&
        ((JSForInStatement)parent).getCollectionExpression() == expression) {
      return false;
    }

    if (ES6PsiUtil.isAwaitExpression(parent)) return false;

    // cases like:
    // var fileExistsResult: Promise<boolean> = <any>this.fileExists(vfsPath),
    if (parent instanceof JSVariable && ((JSVariable)parent).getTypeElement() != null) return false;

    if (parent instanceof JSBinaryExpression) {
      final IElementType sign = ((JSBinaryExpression)parent).getOperationSign();
      if (sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OROR) {
        // The original expression is passed on, so for run(a() || b()) the operator is skipped,
        // the argument list is reached, and the result is false.
        return needProcess(expression, JSUtils.getParentSkipParentheses(parent));
      }
    }
    // An array literal does not consume its elements, so [fetch()] is judged by where the array
    // itself is used.
    if (parent instanceof JSArrayLiteralExpression) {
      return needProcess(expression, JSUtils.getParentSkipParentheses(parent));
    }
    if (parent instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression)parent;
      // Only a call that is directly the condition counts as checked; in c ? a() : b() the branch
      // call is judged by the ternary's parent.
      if (conditionalExpression.getCondition() == expression) return true;
      return needProcess(expression, JSUtils.getParentSkipParentheses(parent));
    }
    return true;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    String name = JSBundle.message("js.missing.await.symbol.inspection.name");
    return name;
  }


  @Override
  @Nullable
  public JComponent createOptionsPanel() {
    // The third argument is the field name the checkbox writes, so renaming myReportForPromises
    // needs this string changed too.
    return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("es6.missing.await.report.for.promises"),
                                                    JSBundle.message("es6.missing.await.report.for.promises.hint"),
                                                    "myReportForPromises");
  }
}
