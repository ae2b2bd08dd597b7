/*
 * Chooses, per element, a provider that adjusts how severe TypeScript problems are reported, and
 * builds checkers on top of it. Registered extensions for the element's project are tried in
 * order, and the first whose isAvailable accepts the element wins; otherwise DEFAULT is used. The
 * annotator, reference-inspection and type-check reporters it returns all apply one rule before
 * delegating. When skipErrors is true, a problem on a known element is shown only at information
 * level. When the element's file has out-of-project references, anything other than a weak warning
 * is reported as GENERIC_ERROR_OR_WARNING. Subclasses change behaviour through skipErrors,
 * isWarningOnly and isAvailable.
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
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterWrapper;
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

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnnotatorCheckerProvider {
  /**
   * Fallback provider, used when no extension point is registered or no extension accepts the
   * element.
   */
  public static final TypeScriptAnnotatorCheckerProvider DEFAULT = new TypeScriptAnnotatorCheckerProvider();
  public static final ExtensionPointName<TypeScriptAnnotatorCheckerProvider> EP = ExtensionPointName.create("JavaScript.TypeScriptAnnotatorCheckerProvider");
  /**
   * Carries INFORMATION's numeric value, so it ranks as information under its own name.
   */
  public static final HighlightSeverity TS_INFORMATION = new HighlightSeverity("TS Annotation info", HighlightSeverity.INFORMATION.myVal);

  @NotNull
  public static TypeScriptAnnotatorCheckerProvider getCheckerProvider(PsiElement elementInjected) {
    Project project = elementInjected.getProject();
    // If the project's extension area lacks this point, DEFAULT is returned without asking for
    // extensions.
    if (!Extensions.getArea(project).hasExtensionPoint(EP.getName())) {
      return DEFAULT;
    }

    // Order matters: the first available extension is returned, even if later ones would also
    // accept the element.
    for (TypeScriptAnnotatorCheckerProvider checkerProvider : EP.getExtensions(project)) {
      if (checkerProvider.isAvailable(elementInjected)) {
        return checkerProvider;
      }
    }
    return DEFAULT;
  }

  @NotNull
  public JSAnnotatorProblemReporter getProblemReporter(@NotNull final AnnotationHolder holder) {
    return new JSAnnotatorProblemReporter(holder) {
      @Override
      protected Annotation registerProblem(@Nullable PsiElement nameIdentifier,
                                           @Nullable TextRange range,
                                           String problem,
                                           @Nullable ProblemHighlightType inspectionHighlightType,
                                           @Nullable String inspectionToolId,
                                           @Nullable LocalQuickFix[] fixes,
                                           @NotNull IntentionAction[] intentions) {
        // In skip mode the problem text is not passed on. The annotation is created with a null
        // message at the information-level severity, but fixes and intentions are still attached.
        // The inspection id, if given, is resolved to a display key for them.
        if (skipErrors() && nameIdentifier != null) {
          // The range is optional; without it the whole name element's text range is highlighted.
          if (range == null) {
            range = nameIdentifier.getTextRange();
          }

          HighlightDisplayKey displayKey = inspectionToolId != null ? HighlightDisplayKey.find(inspectionToolId) : null;
          final Annotation annotation = holder.createAnnotation(getSeverity(), range, null);
          registerIntentionAndFixes(nameIdentifier, fixes, intentions, annotation, nameIdentifier.getContainingFile(), displayKey);
          return annotation;
        }

        // Example: in a file with out-of-project references, ERROR and also null both become
        // GENERIC_ERROR_OR_WARNING, while WEAK_WARNING is left unchanged.
        if (isWarningOnly(nameIdentifier) && inspectionHighlightType != ProblemHighlightType.WEAK_WARNING) {
          inspectionHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }

        return super.registerProblem(nameIdentifier, range, problem, inspectionHighlightType, inspectionToolId, fixes, intentions);
      }
    };
  }

  @NotNull
  public JSReferenceInspectionProblemReporter getReferenceInspectionProblemReporter(@NotNull final JSReferenceInspectionProblemReporter baseProblemReporter) {
    // Each of the three overrides swaps in the adjusted highlight type and then delegates to the
    // wrapped reporter with the other arguments unchanged.
    return new JSReferenceInspectionProblemReporterWrapper(baseProblemReporter) {
      @Override
      public void reportAccessibilityError(@NotNull PsiElement idElem,
                                           ProblemHighlightType problemType,
                                           String descr,
                                           @NotNull List<LocalQuickFix> fixes) {
        problemType = updateHighlightingType(idElem, problemType);
        super.reportAccessibilityError(idElem, problemType, descr, fixes);
      }

      @Override
      public void reportUnresolvedFunctionError(@NotNull final PsiElement referenceNameElement,
                                                @Nullable ProblemHighlightType problemType,
                                                @NotNull final String message,
                                                @Nullable List<LocalQuickFix> fixes) {
        problemType = updateHighlightingType(referenceNameElement, problemType);
        super.reportUnresolvedFunctionError(referenceNameElement, problemType, message, fixes);
      }

      @Override
      public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                                @Nullable ProblemHighlightType problemType,
                                                @NotNull String message,
                                                @Nullable List<LocalQuickFix> fixes) {
        problemType = updateHighlightingType(referenceNameElement, problemType);
        super.reportUnresolvedVariableError(referenceNameElement, problemType, message, fixes);
      }
    };
  }

  /**
   * Shared severity rule. The skip check runs first, so with skipErrors true and a non-null
   * element the result is INFORMATION even for a warning-only file. For a null element,
   * isWarningOnly is false, so the given type is returned as is, possibly null.
   */
  private ProblemHighlightType updateHighlightingType(@Nullable PsiElement referenceNameElement,
                                                      @Nullable ProblemHighlightType problemType) {
    if (skipErrors() && referenceNameElement != null) {
      return ProblemHighlightType.INFORMATION;
    }

    if (isWarningOnly(referenceNameElement) && problemType != ProblemHighlightType.WEAK_WARNING) {
      return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    }

    return problemType;
  }

  @NotNull
  public <T> JSProblemReporter<T> getTypeCheckProblemReporter(@NotNull final JSProblemReporter<T> baseReporter) {
    return new JSProblemReporter<T>() {
      @Override
      @Nullable
      public T registerProblem(PsiElement place,
                               String message,
                               @Nullable ProblemHighlightType problemHighlightType,
                               @Nullable String anchor,
                               LocalQuickFix... fixes) {
        // Type-check problems go through the same rule as reference problems. The base reporter's
        // return value is passed back unchanged.
        final ProblemHighlightType newProblemHighlighting = updateHighlightingType(place, problemHighlightType);

        return baseReporter.registerProblem(place, message, newProblemHighlighting, anchor, fixes);
      }
    };
  }

  @NotNull
  private static HighlightSeverity getSeverity() {
    // Both severities have the same numeric rank. Unit-test mode uses the standard INFORMATION,
    // while normal runs use the separately named TS_INFORMATION.
    return ApplicationManager.getApplication().isUnitTestMode() ? HighlightSeverity.INFORMATION : TS_INFORMATION;
  }

  /**
   * True only when the element sits in a JSFile that the TypeScript reference path validator
   * reports as having out-of-project references. A null element or a non-JS file yields false.
   */
  protected boolean isWarningOnly(@Nullable PsiElement nameIdentifier) {
    if (nameIdentifier == null) {
      return false;
    }

    PsiFile containingFile = nameIdentifier.getContainingFile();
    if (containingFile instanceof JSFile) {
      return JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences((JSFile)containingFile);
    }

    return false;
  }

  /**
   * The base provider never skips errors; subclasses may return true to switch on information-only
   * reporting.
   */
  protected boolean skipErrors() {
    return false;
  }

  /**
   * The reporter is used as given, with no severity adjustment here; passing a reporter from
   * getTypeCheckProblemReporter applies the provider's rule.
   */
  @NotNull
  public JSTypeChecker getTypeChecker(@NotNull final JSProblemReporter<?> reporter) {
    return new TypeScriptTypeChecker(reporter);
  }

  @NotNull
  public JSFunctionSignatureChecker getSignatureChecker(@NotNull final JSProblemReporter<?> reporter) {
    // Wraps a new type checker over the given reporter on each call.
    return new TypeScriptFunctionSignatureChecker(new TypeScriptTypeChecker(reporter));
  }

  /**
   * The base class accepts every element, so an extension that does not override this matches
   * first whenever it is tried.
   */
  protected boolean isAvailable(@NotNull PsiElement elementInjected) {
    return true;
  }
}
