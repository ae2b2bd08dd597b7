/*
 * Reports a var statement that is not at the start of its enclosing function and offers a quick
 * fix that moves it there. Each var statement is compared with the first statement of its
 * function. With myMakeSingleVarStatement off, leading var statements and non-statement children
 * are skipped first, so only a declaration placed after other code is flagged. With the option on,
 * any var statement that is not the first statement is reported so the declarations can be merged,
 * and the fix is created for that mode.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDeclarationsAtScopeStartInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(JSDeclarationsAtScopeStartInspection.class);

  /**
   * The options checkbox binds to this field by name, so the field name must match the string
   * passed in createOptionsPanel.
   */
  public boolean myMakeSingleVarStatement = false;

  /** Whether the inspection is on where the element is, so that new declarations go to the scope start. */
  public static boolean isEnabledForElement(@NotNull PsiElement element) {
    return InspectionProjectProfileManager.getInstance(element.getProject()).getCurrentProfile()
      .isToolEnabled(HighlightDisplayKey.find(SHORT_NAME), element);
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JavaScriptBundle.message("js.make.single.var.statement"), this, "myMakeSingleVarStatement");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSVarStatement(JSVarStatement node) {
        PsiElement firstStatement = findContainingFunctionFirstStatement(node);

        if (firstStatement != null) {
          if (!myMakeSingleVarStatement) {
            // Example: in { var a; var b; foo(); var c; } the walk from var a stops at foo(), so
            // var c is flagged and var b is not.
            while (firstStatement != null && firstStatement != node) {
              if (firstStatement instanceof JSVarStatement || !(firstStatement instanceof JSStatement)) {
                firstStatement = firstStatement.getNextSibling();
                continue;
              }

              break;
            }
          }
          
          if (firstStatement != node) {
            LocalQuickFix action = JSFixFactory.getInstance().jsMoveToScopeStartIntentionAction(myMakeSingleVarStatement);
            holder.registerProblem(node, JavaScriptBundle.message("js.declaration.is.not.at.scope.start"), action);
          }
        }
      }
    };
  }

  @Nullable
  public static JSStatement findContainingFunctionFirstStatement(@Nullable PsiElement element) {
    // Uses the nearest function containing the element, with the element itself counted as a
    // candidate.
    return JSPsiImplUtils.findFirstFunctionStatement(PsiTreeUtil.getParentOfType(element, JSFunction.class, false));
  }

}
