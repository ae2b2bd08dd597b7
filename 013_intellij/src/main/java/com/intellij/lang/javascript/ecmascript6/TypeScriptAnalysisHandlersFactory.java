/*
 * Supplies TypeScript-specific versions of the JavaScript analysis handlers: annotating visitor,
 * keyword highlighter, reference checker, problem reporter, type checker and function signature
 * checker. The reporter built over a ProblemsHolder is passed into the type checker, and that type
 * checker is passed into the signature checker, so problems from all three land in the same
 * holder. Each call builds new objects and caches nothing.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSKeywordHighlighterVisitor;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceChecker;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.TypeScriptKeywordHighlighterVisitor;
import com.intellij.lang.javascript.validation.TypeScriptReferenceChecker;
import com.intellij.lang.typescript.validation.TypeScriptFunctionSignatureChecker;
import com.intellij.lang.typescript.validation.TypeScriptTypeChecker;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnalysisHandlersFactory extends JSAnalysisHandlersFactory {
  @NotNull
  @Override
  public JSAnnotatingVisitor createAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull final AnnotationHolder holder) {
    return new TypeScriptAnnotatingVisitor(psiElement, holder);
  }

  @Override
  public JSKeywordHighlighterVisitor createKeywordHighlighterVisitor(@NotNull AnnotationHolder holder) {
    return new TypeScriptKeywordHighlighterVisitor(holder);
  }

  @NotNull
  @Override
  public JSReferenceChecker getReferenceChecker(@NotNull JSReferenceInspectionProblemReporter reporter) {
    return new TypeScriptReferenceChecker(reporter);
  }

  @NotNull
  @Override
  public JSProblemReporter<Void> getProblemReporter(final ProblemsHolder holder) {
    // Bridges JSProblemReporter calls to the ProblemsHolder. The anchor argument is dropped and
    // null is passed in its place. The method returns null because the result type is Void.
    final JSProblemReporter out = new JSProblemReporter<Void>() {
      @Override
      @Nullable
      public Void registerProblem(PsiElement place,
                                  String message,
                                  @Nullable ProblemHighlightType problemHighlightType,
                                  @Nullable String anchor,
                                  LocalQuickFix... fixes) {
        // Fixes are handed to the adapter before the problem is registered, so they are set up by
        // the time the holder receives them.
        JSReferenceInspectionProblemReporterAdapter.registerFixes(place, fixes);
        // A caller that passes no highlight type gets GENERIC_ERROR_OR_WARNING, so the holder
        // never receives a null type from this reporter.
        if (problemHighlightType == null) {
          problemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }
        holder.registerProblem(place, message, problemHighlightType, null, fixes);
        return null;
      }
    };
    return out;
  }

  @NotNull
  @Override
  public JSTypeChecker getTypeChecker(final ProblemsHolder holder) {
    // A new reporter over the same holder is built on each call, so nothing is shared between
    // separate getTypeChecker calls.
    TypeScriptTypeChecker checker = new TypeScriptTypeChecker(getProblemReporter(holder));
    return checker;
  }

  @NotNull
  @Override
  public JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull final ProblemsHolder holder) {
    // Signature problems are found by a fresh TypeScript type checker and reported through it into
    // the given holder.
    TypeScriptFunctionSignatureChecker checker = new TypeScriptFunctionSignatureChecker(getTypeChecker(holder));
    return checker;
  }
}
