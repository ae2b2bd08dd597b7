/*
 * Turns JavaScript validation problems into editor annotations on an AnnotationHolder. Every
 * public overload funnels into the seven-argument registerProblem. That method drops the problem
 * when the element is null or when a named inspection is missing, disabled, unsupported for the
 * element or suppressed. It then picks error, warning or weak-warning severity from the highlight
 * type or from the inspection profile level. Quick fixes, suppressor actions and intention actions
 * are attached afterwards by registerIntentionAndFixes. The holder given to the constructor is the
 * only shared state, and every annotation is created on it.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.SuppressIntentionActionFromFix;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.IntentionAndInspectionFilter;
import com.intellij.lang.javascript.inspections.JSUnresolvedFunctionInspection;
import com.intellij.lang.javascript.inspections.JSUnresolvedVariableInspection;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnnotatorProblemReporter implements JSProblemReporter<Annotation> {
  /**
   * Receives every annotation this reporter creates; assigned once in the constructor.
   */
  private AnnotationHolder myHolder;

  public JSAnnotatorProblemReporter(AnnotationHolder holder) {
    myHolder = holder;
  }

  /**
   * Passes no inspection id, so the profile checks are skipped and a non-null PSI always yields an
   * error annotation.
   */
  public Annotation registerGenericError(ASTNode nameIdentifier, String message, IntentionAction... intentionActions) {
    return registerProblem(nameIdentifier.getPsi(), message, ProblemHighlightType.GENERIC_ERROR, intentionActions);
  }

  public Annotation registerGenericError(PsiElement nameIdentifier, String message, IntentionAction... intentionActions) {
    return registerProblem(
      nameIdentifier,
      message,
      ProblemHighlightType.GENERIC_ERROR,
      null,
      LocalQuickFix.EMPTY_ARRAY,
      intentionActions
    );
  }

  /**
   * Without an inspection id, any type other than ERROR, GENERIC_ERROR and
   * GENERIC_ERROR_OR_WARNING returns null, because the final severity branch needs a display key.
   * A null type also falls into that branch.
   */
  public Annotation registerProblem(final @Nullable PsiElement nameIdentifier,
                                    final String message,
                                    final @Nullable ProblemHighlightType type,
                                    IntentionAction... intentionActions) {
    return registerProblem(
      nameIdentifier,
      message,
      type,
      null,
      LocalQuickFix.EMPTY_ARRAY,
      intentionActions
    );
  }

  /**
   * Interface entry point: carries the caller's quick fixes and no intention actions.
   */
  @Override
  @Nullable
  public Annotation registerProblem(final PsiElement nameIdentifier,
                                    final String message,
                                    final @Nullable ProblemHighlightType type,
                                    final @Nullable String inspectionId,
                                    LocalQuickFix... fixes) {
    return registerProblem(
      nameIdentifier,
      message,
      type,
      inspectionId,
      fixes,
      IntentionAction.EMPTY_ARRAY
    );
  }

  @Nullable
  protected Annotation registerProblem(@Nullable PsiElement nameIdentifier,
                                    String message,
                                    final @Nullable ProblemHighlightType type,
                                    @Nullable String inspectionId,
                                    final @Nullable LocalQuickFix[] fixes,
                                    final IntentionAction[] intentionActions
  ) {
    // A null range tells the full method to take the element's own text range.
    return registerProblem(nameIdentifier, null, message, type, inspectionId, fixes, intentionActions);
  }

  @Nullable
  protected Annotation registerProblem(@Nullable final PsiElement nameIdentifier,
                                    @Nullable TextRange range,
                                    String message,
                                    final @Nullable ProblemHighlightType type,
                                    @Nullable String inspectionId,
                                    final @Nullable LocalQuickFix[] fixes,
                                    final IntentionAction[] intentionActions
  ) {

    if (nameIdentifier == null) return null;
    final InspectionProfile inspectionProfile = getInspectionProfile(nameIdentifier);
    LocalInspectionToolWrapper localInspectionToolWrapper = getInspectionToolWrapper(nameIdentifier, inspectionId, inspectionProfile);
    // Stays null when no inspection id is given, and every later check on it is then skipped.
    final HighlightDisplayKey displayKey = inspectionId != null? HighlightDisplayKey.find(inspectionId):null;
    final PsiFile file = nameIdentifier.getContainingFile();

    // With an id, the problem is dropped unless the profile knows the tool and has it enabled for
    // this file.
    if (inspectionId != null &&
        (localInspectionToolWrapper == null ||
         !inspectionProfile.isToolEnabled(displayKey, file)
        )
      ) {
      return null;
    }
    if (inspectionId != null && !IntentionAndInspectionFilter.isInspectionSupportedForElement(inspectionId, nameIdentifier)) return null;

    // Stays null when there is no id or the element is invalid; no suppress actions are then
    // appended to the fixes.
    Set<InspectionSuppressor> suppressors = null;
    if (null != inspectionId && nameIdentifier.isValid()) {
      suppressors = InspectionProfileEntry.getSuppressors(nameIdentifier);

      for (InspectionSuppressor suppressor : suppressors) {
        if (suppressor.isSuppressedFor(nameIdentifier, inspectionId)) return null;
      }
    }

    // Removes every " #loc" marker from the message before it is shown.
    message = StringUtil.replace(message, " #loc", "");
    Annotation annotation = null;
    // A range passed in by the caller is used as given and is never shortened.
    if (range == null) {
      range = nameIdentifier.getTextRange();

      if (JSValidateTypesInspection.SHORT_NAME.equals(inspectionId)) {
        // do not highlight multiline text
        range = shortenTextRange(nameIdentifier, range);
      }
    }

    // Error types ignore the profile level. The annotation covers the computed range.
    if (type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) {
      annotation = createErrorAnnotation(range, message, type, myHolder);
    } else if (type == ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
      // GENERIC_ERROR_OR_WARNING always becomes a warning carrying that highlight type, whatever
      // the profile says.
      annotation = myHolder.createWarningAnnotation(range, message);
      annotation.setHighlightType(type);
    } else {
      // The remaining types take their severity from the inspection, so they need its wrapper; the
      // cast expects a local inspection tool.
      if (localInspectionToolWrapper == null) return null;
      LocalInspectionTool tool = (LocalInspectionTool)localInspectionToolWrapper.getTool();
      if (SuppressionUtil.inspectionResultSuppressed(nameIdentifier, tool)) return null;
      if (displayKey == null) return null;

      // Starting severity is the level the profile sets for this inspection at this element.
      HighlightDisplayLevel defaultLevel = inspectionProfile.getErrorLevel(displayKey, nameIdentifier);

      // When the unresolved-variable inspection is not strict about properties, a name is reported
      // only if it is the first child of its parent; a name preceded by other children is dropped.
      if (tool instanceof JSUnresolvedVariableInspection && !((JSUnresolvedVariableInspection)tool).myStrictlyCheckProperties) {
        final PsiElement parent = nameIdentifier.getParent();

        if (!parent.getFirstChild().equals(nameIdentifier)) {
          return null;
        }
      }
      // Strict global checking raises an unqualified reference to ERROR, for example a bare foo,
      // but not obj.foo.
      if (tool instanceof JSUnresolvedVariableInspection && ((JSUnresolvedVariableInspection)tool).myStrictlyCheckGlobalDefinitions ||
          tool instanceof JSUnresolvedFunctionInspection && ((JSUnresolvedFunctionInspection)tool).myStrictlyCheckGlobalDefinitions) {
        PsiElement parent = nameIdentifier.getParent();
        if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
          defaultLevel = HighlightDisplayLevel.ERROR;
        }
      }

      if (defaultLevel == HighlightDisplayLevel.ERROR) {
        // LIKE_UNKNOWN_SYMBOL maps to ERROR; every other type maps to GENERIC_ERROR.
        final ProblemHighlightType error = type == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL ? ProblemHighlightType.ERROR :
                                           ProblemHighlightType.GENERIC_ERROR;

        annotation = createErrorAnnotation(range, message,
                                           error,
                                           myHolder);
      }
      else if (defaultLevel == HighlightDisplayLevel.WARNING) {
        annotation = myHolder.createWarningAnnotation(range, message);
      }
      // Any level other than ERROR or WARNING, such as a weak warning, ends here as a weak
      // warning.
      if (annotation == null) {
        annotation = myHolder.createWeakWarningAnnotation(range, message);
      }
    }

    // Copies the fixes into a mutable list so suppress actions can be appended without changing
    // the caller's array.
    List<LocalQuickFix> fixesWithSuppress =
      fixes != null ? ContainerUtil.newArrayList(fixes) : ContainerUtil.<LocalQuickFix>newArrayList();

    if (suppressors != null) {
      for (InspectionSuppressor suppressor : suppressors) {
        ContainerUtil.addAll(fixesWithSuppress, suppressor.getSuppressActions(nameIdentifier, inspectionId));
      }
    }

    // Every branch above either created an annotation or returned, so the annotation is non-null
    // here as the callee requires.
    registerIntentionAndFixes(
      nameIdentifier,
      ContainerUtil.toArray(fixesWithSuppress, new LocalQuickFix[fixesWithSuppress.size()]),
      intentionActions,
      annotation,
      file,
      displayKey
    );

    return annotation;
  }

  /**
   * Looks up the project's current inspection profile through the element's project.
   */
  @NotNull
  private InspectionProfile getInspectionProfile(@Nullable final PsiElement nameIdentifier) {
    final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(nameIdentifier.getProject()).getInspectionProfile();
    return inspectionProfile;
  }

  /**
   * A null id is passed as an empty string; the result is cast to a local wrapper.
   */
  private LocalInspectionToolWrapper getInspectionToolWrapper(@Nullable final PsiElement nameIdentifier,
                                                              @Nullable String inspectionId,
                                                              final InspectionProfile inspectionProfile) {
    return (LocalInspectionToolWrapper)inspectionProfile
      .getInspectionTool(StringUtil.notNullize(inspectionId), nameIdentifier);
  }

  /**
   * Fixes that are also IntentionActions are registered directly, SuppressQuickFix instances are
   * converted to suppress intentions, and other fixes are ignored. Each FixAndIntentionAction
   * receives the pointer returned by the previous one, so they can share one smart pointer to the
   * element.
   */
  public static void registerIntentionAndFixes(@NotNull final PsiElement nameIdentifier,
                                               @Nullable final LocalQuickFix[] fixes,
                                               @NotNull final IntentionAction[] intentionActions,
                                               @NotNull final Annotation annotation,
                                               @NotNull final PsiFile file,
                                               @Nullable final HighlightDisplayKey displayKey
  ) {
    boolean intentionOrFixRegistered = false;
    if (fixes != null) {
      SmartPsiElementPointer ptr = null;
      for(LocalQuickFix l:fixes) {
        if (l instanceof IntentionAction) {
          final IntentionAction intentionAction = (IntentionAction)l;
          annotation.registerFix(intentionAction, null, displayKey);
          intentionOrFixRegistered = true;

          if (l instanceof FixAndIntentionAction) {
            ptr = ((FixAndIntentionAction)l).registerElementRefForFix(nameIdentifier, ptr);
          }
        } else if (l instanceof SuppressQuickFix) {
          // Suppress fixes do not set intentionOrFixRegistered, so they alone still allow the
          // placeholder below.
          annotation.registerFix(SuppressIntentionActionFromFix.convertBatchToSuppressIntentionAction((SuppressQuickFix)l), null, displayKey);
        }
      }
    }

    // Explicit intention actions are always attached but also leave the flag unchanged.
    for(IntentionAction action:intentionActions) annotation.registerFix(action, null, displayKey);

    if (!file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      // The placeholder EmptyIntentionAction carries the inspection's display name and is added
      // only when no IntentionAction fix was registered and the name can be resolved.
      if (displayKey != null && !intentionOrFixRegistered) { // yet we have inspection that can be suppressed but no intentions/fixes proposed
        final String displayName = HighlightDisplayKey.getDisplayNameByKey(displayKey);

        if (displayName != null) {
          annotation.registerFix(new EmptyIntentionAction(displayName), null, displayKey);
        }
      }
    }
  }

  public static TextRange shortenTextRange(PsiElement place, TextRange range) {
    final Document document = PsiDocumentManager.getInstance(place.getProject()).getDocument(place.getContainingFile());

    if (document != null) {
      final int lineNumber = document.getLineNumber(range.getStartOffset());

      if (lineNumber < document.getLineNumber(range.getEndOffset())) {
        range = new TextRange(range.getStartOffset(), document.getLineEndOffset(lineNumber));
      }
    }
    return range;
  }

  /**
   * Uses the element's full text range and never shortens it.
   */
  @Deprecated
  public static Annotation createErrorAnnotation(final PsiElement nameIdentifier,
                                                 final String message,
                                                 final ProblemHighlightType type,
                                                 @NotNull final AnnotationHolder holder) {
    return createErrorAnnotation(nameIdentifier.getTextRange(), message, type, holder);
  }

  /**
   * Creates an error annotation, then overrides its highlight type with the given one.
   */
  private static Annotation createErrorAnnotation(final TextRange range,
                                                  final String message,
                                                  final ProblemHighlightType type,
                                                  @NotNull final AnnotationHolder holder) {
    final Annotation annotation = holder.createErrorAnnotation(range, message);
    annotation.setHighlightType(type);

    return annotation;
  }
}
