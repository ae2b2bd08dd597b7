/*
 * Reports parentheses that can be dropped in three places (around JavaScript expressions, around
 * TypeScript types, and around arrow-function parameter lists) and offers one quick fix that
 * removes them. Each visitor method first checks that the feature is enabled for the element's
 * language. It then asks a precedence or syntax helper whether removal keeps the meaning, and
 * registers the problem with a RemoveParenthesesFix on that element. The fix branches on the
 * element kind: types are rebuilt from their unparenthesized text, and parameter lists lose their
 * outer parentheses and whitespace. Expressions are rewritten from the outermost enclosing
 * expression, with every removable inner pair stripped in a copy.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRemoveUnnecessaryParenthesesInspection extends JSInspection implements CleanupLocalInspectionTool {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSParenthesizedExpression(JSParenthesizedExpression element) {
        // Each of the three visitor methods returns early here, so nothing is reported for a
        // language that disables this inspection.
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(element)) return;

        if (JSParenthesesUtils.canRemoveParentheses(element)) {
          holder.registerProblem(element,
                                 JavaScriptBundle.message("unnecessary.parentheses.problem.descriptor"),
                                 new RemoveParenthesesFix(element)
                                 );
        }
      }

      @Override
      public void visitTypeScriptParenthesizedType(TypeScriptParenthesizedType type) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(type)) return;

        // Only the outermost of nested parenthesized types is checked, so ((A)) yields a single
        // problem on the outer pair rather than one per layer.
        if (!(type.getParent() instanceof TypeScriptParenthesizedType)) {
          if (canRemoveParenthesesInType(type)) {
            holder.registerProblem(type, JavaScriptBundle.message("unnecessary.parentheses.problem.descriptor"),
                                   new RemoveParenthesesFix(type));
          }
        }

        super.visitTypeScriptParenthesizedType(type);
      }

      @Override
      public void visitJSParameterList(@NotNull JSParameterList element) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(element)) return;

        final JSFunctionExpression functionExpression = ObjectUtils.tryCast(element.getParent(), JSFunctionExpression.class);
        // Reported only when the dialect supports arrow functions, the list belongs to an arrow
        // function, and the list really has a "(" token. The helper must also say the parentheses
        // are not required, so (x) => x qualifies while x => x has no token to remove.
        if (DialectDetector.hasFeature(element, JSLanguageFeature.ARROW_FUNCTIONS) && functionExpression != null &&
            functionExpression.isArrowFunction() &&
            element.getNode().findChildByType(JSTokenTypes.LPAR) != null &&
            !JSPsiImplUtils.parensAroundArrowFunctionParametersRequired(element, functionExpression)) {
          holder.registerProblem(element, JavaScriptBundle.message("unnecessary.parentheses.problem.descriptor"),
                                 new RemoveParenthesesFix(element)
          );
        }
      }
    };
  }

  @Nullable
  private static JSExpression removeParenthesesRecursively(@NotNull JSExpression expression) {
    JSExpression parenthesesExpression = JSParenthesesUtils.stripParentheses(expression);
    if (parenthesesExpression == null) return null;
    // Edits happen on a detached copy, so the live tree is touched only once, when the caller
    // swaps the whole result in.
    JSExpression copy = (JSExpression)parenthesesExpression.copy();
    SyntaxTraverser.psiTraverser(copy).filter(JSParenthesizedExpression.class)
      .forEach(parenthesized -> {
        if (JSParenthesesUtils.canRemoveParentheses(parenthesized)) {
          JSExpression stripped = JSParenthesesUtils.stripParentheses(parenthesized);
          if (stripped != null) {
            // Whitespace is adjusted while the parenthesized node is still in place, before it is
            // replaced by its stripped contents.
            JSBaseIntroduceHandler.fixWhitespacesForParentheses(parenthesized);
            parenthesized.replace(stripped);
          }
        }
      });
    return copy;
  }

  /**
   * Never removes type parentheses in Flow code. Outside a type-declaration parent, removal is
   * always allowed. Inside one, it compares numeric precedences: removable only when the inner
   * value is non-negative and strictly less than the parent's. For example, parent 5 and child 3
   * allows removal, equal values keep the parentheses, and a child of -1 keeps them too.
   */
  private static boolean canRemoveParenthesesInType(@NotNull TypeScriptParenthesizedType parenthesized) {
    if (DialectDetector.isFlow(parenthesized)) {
      return false;
    }

    PsiElement parent = parenthesized.getParent();
    if (!(parent instanceof JSTypeDeclaration)) {
      return true;
    }

    JSTypeDeclaration type = TypeScriptPsiUtil.unparenthesizeType(parenthesized);
    // Nothing recoverable inside the parentheses, so they stay.
    if (type == null) {
      return false;
    }

    int parentPrecedence = TypeScriptUtil.getTypePrecedence((JSTypeDeclaration)parent);
    int childPrecedence = TypeScriptUtil.getTypePrecedence(type);
    return childPrecedence >= 0 && parentPrecedence > childPrecedence;
  }

  /**
   * One fix class serves all three reported element kinds; invoke dispatches on the type of the
   * element it was created for.
   */
  private static class RemoveParenthesesFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected RemoveParenthesesFix(@Nullable PsiElement context) {
      super(context);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JavaScriptBundle.message("remove.unnecessary.parentheses.fix.text");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      if (startElement instanceof TypeScriptParenthesizedType) {
        // The replacement is created fresh from the inner type's text through the factory, rather
        // than by moving the inner node.
        JSTypeDeclaration unparenthesized = TypeScriptPsiUtil.unparenthesizeType((JSTypeDeclaration)startElement);
        if (unparenthesized == null) return;
        startElement.replace(JSPsiElementFactory.createTypeScriptType(unparenthesized.getText(), startElement));
      }
      else if (startElement instanceof JSParameterList) {
        // Deletes whitespace and "(" tokens from the front until the first other child, normally
        // the parameter, then does the same from the back for ")". Thus ( x ) becomes x.
        PsiElement firstChild = startElement.getFirstChild();
        while (firstChild instanceof PsiWhiteSpace || firstChild.getNode().getElementType() ==  JSTokenTypes.LPAR) {
          firstChild.delete();
          firstChild = startElement.getFirstChild();
        }
        PsiElement lastChild = startElement.getLastChild();
        while (lastChild instanceof PsiWhiteSpace || lastChild.getNode().getElementType() ==  JSTokenTypes.RPAR) {
          lastChild.delete();
          lastChild = startElement.getLastChild();
        }
      }
      else if (startElement instanceof JSExpression) {
        // climb to the outermost enclosing expression, stopping at function boundaries
        JSExpression elementToRemove = (JSExpression)startElement;
        while (elementToRemove.getParent() instanceof JSExpression && !(elementToRemove.getParent() instanceof JSFunctionExpression)) {
          elementToRemove = (JSExpression)elementToRemove.getParent();
        }
        // Starting from the outermost expression lets every removable pair in it be reconsidered
        // together, not only the one that was reported.
        JSExpression expressionToReplace = removeParenthesesRecursively(elementToRemove);
        if (expressionToReplace != null) {
          JSChangeUtil.replaceExpression(elementToRemove, expressionToReplace);
        }
      }
    }
  }
}
