/*
 * Checks types in TypeScript code at weak-warning level, but only for references whose resolution
 * is not strict, leaving strictly resolved ones to the error-level type inspection. It reuses the
 * shared type inspection visitor and narrows what it visits through isAcceptable.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.TypeScriptTypeInspectionVisitor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TypeScriptValidateJSTypesInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(TypeScriptValidateJSTypesInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.validate.types.any.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }


  @NotNull
  @Override
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    // Uses the default checker provider rather than one looked up for the holder's file.
    final TypeScriptTypeInspectionVisitor visitor = new TypeScriptTypeInspectionVisitor(holder, TypeScriptAnnotatorCheckerProvider.DEFAULT) {

      @Override
      protected boolean isAcceptable(@NotNull PsiElement element) {
        if (!DialectDetector.isTypeScript(element)) return false;

        // For a call such as foo(), the callee expression foo is what gets tested, so a call is
        // judged by how its target resolves.
        if (element instanceof JSCallExpression) {
          element = ((JSCallExpression)element).getMethodExpression();
        }
        // Anything that is still not a reference after that step, such as a literal, is rejected,
        // so only non-strict references and calls through them are checked here.
        return element instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict(((JSReferenceExpression)element));}
    };

    return visitor;
  }
}
