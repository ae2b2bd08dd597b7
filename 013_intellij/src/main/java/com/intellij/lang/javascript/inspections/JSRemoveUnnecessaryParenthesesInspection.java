/*
 * Flags parentheses that can be dropped in three places: parenthesized JavaScript expressions,
 * parenthesized TypeScript types, and the parameter list of a single-parameter arrow function. It
 * offers one quick fix that strips them. The visitor built in createVisitor first asks whether the
 * element's language allows this cleanup. It then hands the decision to a checker for expressions,
 * to canRemoveParenthesesInType for types, and to canRemoveParenthesesAroundArrowParameters for
 * parameter lists. RemoveParenthesesFix later branches on the same three element kinds to rewrite
 * the tree.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElementFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPartialType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.util.ParenthesesUtils;
import com.intellij.lang.typescript.psi.TypeScriptChangeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.utils.UnnecessaryParenthesesChecker;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRemoveUnnecessaryParenthesesInspection extends JSInspection implements CleanupLocalInspectionTool {

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("unnecessary.parentheses.display.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSParenthesizedExpression(JSParenthesizedExpression expression) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(expression)) return;

        if (UnnecessaryParenthesesChecker.shouldRemove(expression)) {
          holder.registerProblem(expression, JSBundle.message("unnecessary.parentheses.problem.descriptor"),
                                 new RemoveParenthesesFix(expression));
        }
      }

      @Override
      public void visitTypeScriptType(TypeScriptType type) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(type)) return;

        // Only the outermost of nested parenthesized types is reported, because the fix unwraps
        // every layer at once and reporting the inner layers would duplicate the same problem.
        if (type instanceof TypeScriptParenthesizedType &&
            !(type.getParent() instanceof TypeScriptParenthesizedType) &&
            canRemoveParenthesesInType((TypeScriptParenthesizedType)type)) {
          holder.registerProblem(type, JSBundle.message("unnecessary.parentheses.problem.descriptor"),
                                 new RemoveParenthesesFix(type));
        }
      }

      @Override
      public void visitJSParameterList(JSParameterList parameterList) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(parameterList)) return;

        // Because of the short-circuiting &&, the cast in the third condition is reached only
        // after isArrowFunction has accepted the tryCast result for the same parent.
        if (DialectDetector.hasFeature(parameterList, JSLanguageFeature.ARROW_FUNCTIONS) &&
            JSPsiImplUtils.isArrowFunction(ObjectUtils.tryCast(parameterList.getParent(), JSFunctionExpression.class)) &&
            canRemoveParenthesesAroundArrowParameters(parameterList, (JSFunctionExpression)parameterList.getParent())) {
          holder.registerProblem(parameterList, JSBundle.message("unnecessary.parentheses.problem.descriptor"),
                                 new RemoveParenthesesFix(parameterList));
        }
      }
    };
    return visitor;
  }

  private static boolean canRemoveParenthesesAroundArrowParameters(@NotNull JSParameterList parameterList,
                                                                   @NotNull JSFunctionExpression arrowFunction) {
    // Parentheses can go only for one plain parameter. There must be an actual '(' token, so `a =>
    // a` is skipped, and the parameter must not be destructuring `({a}) =>`, rest `(...a) =>` or
    // typed `(a: T) =>`. There must be no return type `(a): T =>` and no JSDoc comment inside the
    // list. So `(a) => a` qualifies and `(a, b) => a` fails on the count.
    return parameterList.getParameters().length == 1
           && parameterList.getNode().findChildByType(JSTokenTypes.LPAR) != null
           && !(parameterList.getParameters()[0] instanceof JSDestructuringParameter)
           && !parameterList.getParameters()[0].isRest()
           && parameterList.getParameters()[0].getTypeElement() == null
           && arrowFunction.getReturnTypeElement() == null
           && !ContainerUtil.or(parameterList.getChildren(), child -> child instanceof JSDocComment);
  }

  private static boolean canRemoveParenthesesInType(@NotNull TypeScriptParenthesizedType parenthesized) {
    if (DialectDetector.isFlow(parenthesized)) {
      // parentheses in Flow types are never reported
      return false;
    }

    PsiElement parent = parenthesized.getParent();
    // A parenthesized type whose parent is not another type declaration has no surrounding type
    // operator to bind against, so it is reported unconditionally.
    if (!(parent instanceof JSTypeDeclaration)) {
      return true;
    }
    JSTypeDeclaration unparenthesized = TypeScriptPsiUtil.unparenthesizeType(parenthesized);
    if (unparenthesized == null) {
      return false;
    }
    // Removal needs a known inner precedence and an enclosing type that binds strictly more
    // loosely. For `(A[]) | B` the inner array is 2 and the union parent is 14, so 14 > 2 and the
    // parentheses go. For `(A | B)[]` it is 2 > 14, false, so they stay. An unknown inner type
    // (-1) always keeps them.
    if (getTypePrecedence(unparenthesized) >= 0 &&
        getTypePrecedence((JSTypeDeclaration)parent) > getTypePrecedence(unparenthesized)) {
      return true;
    }
    return false;
  }

  /**
   * Higher values bind more loosely.
   */
  private static int getTypePrecedence(@NotNull JSTypeDeclaration declaration) {
    // Types not listed here return -1, which canRemoveParenthesesInType treats as unknown and so
    // keeps their parentheses.
    if (declaration instanceof TypeScriptSingleType) {
      return 0;
    }
    else if (declaration instanceof TypeScriptArrayType) {
      return 2;
    }
    else if (declaration instanceof TypeScriptTypeOperator || declaration instanceof TypeScriptPartialType) {
      return 3;
    }
    else if (declaration instanceof TypeScriptUnionOrIntersectionType) {
      TypeScriptUnionOrIntersectionType unionOrIntersection = (TypeScriptUnionOrIntersectionType)declaration;
      // Intersection binds tighter than union. `(A & B) | C` gives 14 > 13 and can be unwrapped,
      // while `A & (B | C)` gives 13 > 14, false, and keeps its parentheses.
      return unionOrIntersection.isIntersectionType() ? 13 : 14;
    }
    else if (declaration instanceof TypeScriptFunctionType) {
      return 15;
    }
    return -1;
  }

  /**
   * One fix class serves all three reported element kinds, and invoke dispatches on the runtime
   * type of the start element.
   */
  private static class RemoveParenthesesFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected RemoveParenthesesFix(@Nullable PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("remove.unnecessary.parentheses.fix.text");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      if (startElement instanceof TypeScriptParenthesizedType) {
        JSTypeDeclaration unparenthesized = TypeScriptPsiUtil.unparenthesizeType((JSTypeDeclaration)startElement);
        if (unparenthesized == null) {
          return;
        }
        // The outer parenthesized type is swapped for a type re-parsed from the text of the
        // innermost unparenthesized type, which drops all nested layers in one replacement.
        startElement.replace(TypeScriptChangeUtil.createTypeFromText(startElement.getProject(), unparenthesized.getText()));
      }
      else if (startElement instanceof JSParameterList) {
        // Leading whitespace and '(' tokens are deleted one at a time, re-reading the first child
        // after each deletion, until a different child such as the parameter comes first.
        for (PsiElement firstChild = startElement.getFirstChild();
             firstChild instanceof PsiWhiteSpace || firstChild.getNode().getElementType() == JSTokenTypes.LPAR;
             firstChild = startElement.getFirstChild()) {
          firstChild.delete();
        }

        // This mirrors the leading loop from the end, removing trailing whitespace and ')' tokens.
        for (PsiElement lastChild = startElement.getLastChild();
             lastChild instanceof PsiWhiteSpace || lastChild.getNode().getElementType() == JSTokenTypes.RPAR;
             lastChild = startElement.getLastChild()) {
          lastChild.delete();
        }
      }
      else if (startElement instanceof JSExpression) {
        JSExpression exp = (JSExpression)startElement;

        // The climb reaches the outermost enclosing expression, so
        // ParenthesesUtils.removeParentheses works on the whole expression containing the reported
        // parentheses, and the result replaces it in a single step.
        while (exp.getParent() instanceof JSExpression) {
          exp = (JSExpression)exp.getParent();
        }

        JSElementFactory.replaceExpression(exp, ParenthesesUtils.removeParentheses(exp));
      }
    }
  }
}
