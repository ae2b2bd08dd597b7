/*
 * Sets up the annotating visitor's checkers for plain JavaScript. Type problems go through a
 * reporter bound to the annotation holder and are tagged with the validate-types inspection's
 * short name. The function signature checker gets empty overrides, so its call checks report
 * nothing here.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class JavaScriptAnnotatingVisitor extends JSAnnotatingVisitor {

  @Override
  protected void initTypeCheckers() {
    // The type checker below reads this field on each registerProblem call, so it must be set
    // before any check runs.
    myProblemReporter = new JSAnnotatorProblemReporter(myHolder);
    myTypeChecker = new JSTypeChecker<Annotation>() {
      @Override
      public Annotation registerProblem(PsiElement place,
                                        String message,
                                        @Nullable ProblemHighlightType type,
                                        @Nullable HighlightDisplayLevel level,
                                        LocalQuickFix... fixes) {
        return myProblemReporter.registerProblem(place, message, type, level, JSValidateTypesInspection.SHORT_NAME, fixes);
      }
    };

    // The signature checker shares the type checker, but both overrides are empty, so
    // checkFunction and its problem reports do nothing in this visitor.
    myFunctionSignatureChecker = new JavaScriptFunctionSignatureChecker(myTypeChecker) {
      @Override
      public void checkFunction(JSCallExpression node, PsiElement callExpression) {
      }

      @Override
      protected void registerProblem(JSCallExpression callExpression, String messageKey, LocalQuickFix... fixes) {
      }
    };
  }
}
