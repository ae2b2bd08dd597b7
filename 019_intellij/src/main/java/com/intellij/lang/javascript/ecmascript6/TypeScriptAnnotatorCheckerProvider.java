/*
 * Selects TypeScript annotator behaviour per project through an extension point, falling back to a
 * shared default instance. getCheckerProvider returns the first registered provider whose
 * isAvailable accepts the element. The reporter built by getProblemReporter takes one of two
 * paths. When skipErrors is true, each problem becomes a message-less informational annotation.
 * Otherwise, in files with out-of-project references, problems that are not weak warnings become
 * plain errors or warnings. The type and signature checkers report through the reporter passed to
 * them, and subclasses change behaviour by overriding isAvailable, skipErrors and isWarningOnly.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSProblemReporter;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.typescript.validation.TypeScriptFunctionSignatureChecker;
import com.intellij.lang.typescript.validation.TypeScriptTypeChecker;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnnotatorCheckerProvider {
  private static final TypeScriptAnnotatorCheckerProvider DEFAULT = new TypeScriptAnnotatorCheckerProvider();

  public static final ExtensionPointName<TypeScriptAnnotatorCheckerProvider> EP =
    ExtensionPointName.create("JavaScript.TypeScriptAnnotatorCheckerProvider");

  /**
   * Has the same numeric level as the built-in INFORMATION severity but its own name.
   */
  public static final HighlightSeverity TS_INFORMATION = new HighlightSeverity("TS Annotation info", HighlightSeverity.INFORMATION.myVal);

  @NotNull
  public static TypeScriptAnnotatorCheckerProvider getCheckerProvider(PsiElement context) {
    final Project project = context.getProject();
    // If the extension point is not registered in the project's area, no lookup is attempted.
    if (!Extensions.getArea(project).hasExtensionPoint(EP.getName())) {
      return DEFAULT;
    }
    // Registration order decides: the first provider that accepts the context wins, and DEFAULT is
    // used only if none does.
    for (TypeScriptAnnotatorCheckerProvider checkerProvider : EP.getExtensions(project)) {
      if (checkerProvider.isAvailable(context)) {
        return checkerProvider;
      }
    }
    return DEFAULT;
  }

  @NotNull
  public JSAnnotatorProblemReporter getProblemReporter(@NotNull final AnnotationHolder holder) {
    return new JSAnnotatorProblemReporter(holder) {
      @Override
      protected Annotation registerProblem(@Nullable PsiElement psiElement,
                                           @Nullable TextRange range,
                                           String message,
                                           @Nullable ProblemHighlightType type,
                                           @Nullable String inspectionId,
                                           @Nullable final LocalQuickFix[] fixes,
                                           @NotNull IntentionAction[] intentionActions) {
        // The element is required here because both the fallback range and the containing file
        // come from it; a null element falls through to the normal path. The message is discarded,
        // since the annotation is created with a null message.
        if (skipErrors() && psiElement != null) {
          if (range == null) range = psiElement.getTextRange();
          HighlightDisplayKey key = inspectionId != null ? HighlightDisplayKey.find(inspectionId) : null;
          Annotation annotation = holder.createAnnotation(getSeverity(), range, null);
          registerIntentionAndFixes(psiElement, fixes, intentionActions, annotation, psiElement.getContainingFile(), key);
          return annotation;
        } else if (isWarningOnly(psiElement) && type != ProblemHighlightType.WEAK_WARNING) {
          type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }
        return super.registerProblem(psiElement, range, message, type, inspectionId, fixes, intentionActions);
      }
    };
  }

  @NotNull
  private static HighlightSeverity getSeverity() {
    // Unit test mode uses the built-in INFORMATION severity instead of the custom one.
    final HighlightSeverity severity =
      ApplicationManager.getApplication().isUnitTestMode() ? HighlightSeverity.INFORMATION : TS_INFORMATION;
    return severity;
  }

  protected boolean isWarningOnly(@Nullable PsiElement psiElement) {
    if (psiElement == null) return false;
    final PsiFile psiFile = psiElement.getContainingFile();
    if (psiFile instanceof JSFile) {
      // Only JS files are checked, and only the reference path validator's out-of-project result
      // decides.
      return JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences((JSFile)psiFile);
    }

    return false;
  }

  protected boolean skipErrors() {
    return false;
  }

  @NotNull
  public JSTypeChecker<Annotation> getTypeChecker(@NotNull JSProblemReporter<Annotation> reporter) {
    return new TypeScriptTypeChecker(reporter);
  }

  @NotNull
  public JSFunctionSignatureChecker getSignatureChecker(@NotNull final JSProblemReporter<Annotation> reporter) {
    // The signature checker wraps its own new type checker, a separate instance from the one
    // getTypeChecker returns.
    return new TypeScriptFunctionSignatureChecker(new TypeScriptTypeChecker(reporter));
  }

  protected boolean isAvailable(@NotNull PsiElement context) {
    return true;
  }
}
