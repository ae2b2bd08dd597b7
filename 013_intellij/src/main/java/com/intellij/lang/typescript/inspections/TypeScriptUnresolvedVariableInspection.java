/*
 * Reports unresolved variable references in TypeScript as weak warnings by giving a
 * reference-checking visitor a problem reporter. A base reporter adapter over the ProblemsHolder
 * sends unresolved-variable reports into reportUnresolvedRefProblem. The checker provider chosen
 * for the holder's file then derives, from that base, the reporter the visitor actually uses.
 * Since both are built on the same holder, these reports end up in the results for the inspected
 * file.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.TypeScriptReferenceInspectionVisitor;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUnresolvedVariableInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(TypeScriptUnresolvedVariableInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.unresolved.variable.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    JSReferenceInspectionProblemReporterAdapter base = new JSReferenceInspectionProblemReporterAdapter(holder) {
      @Override
      public void reportUnresolvedVariableError(
        @NotNull PsiElement referenceNameElement,
        @Nullable ProblemHighlightType problemType,
        @NotNull String message,
        @Nullable List<LocalQuickFix> fixes
      ) {
        // Only reorders the arguments for the inherited reporting method; problemType and fixes
        // may arrive as null and are passed on unchanged.
        reportUnresolvedRefProblem(problemType, fixes, referenceNameElement, message);
      }
    };
    // The provider depends on the file being inspected, so it is looked up each time a visitor is
    // created rather than once.
    final TypeScriptAnnotatorCheckerProvider p = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    return new TypeScriptReferenceInspectionVisitor(p.getReferenceInspectionProblemReporter(base));
  }
}
