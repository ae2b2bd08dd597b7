/*
 * Turns JavaScript validation problems into annotations on the AnnotationHolder passed to the
 * constructor. Every registerGenericError and registerProblem overload ends in the seven-argument
 * registerProblem. That method picks the inspection id and the range, and checks the project
 * inspection profile, the element filter and the suppressors. It then maps the highlight type, or
 * the level set in the profile, to an error, warning, weak warning or info annotation. Last,
 * registerIntentionAndFixes attaches quick fixes, suppress actions and intention actions to that
 * annotation.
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
import com.intellij.lang.javascript.inspections.JSAnnotatorInspection;
import com.intellij.lang.javascript.inspections.JSUnresolvedFunctionInspection;
import com.intellij.lang.javascript.inspections.JSUnresolvedVariableInspection;
import com.intellij.lang.javascript.inspections.JSValidateTypesInspection;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnnotatorProblemReporter implements JSProblemReporter<Annotation> {
  /**
   * Receives every annotation this reporter creates; createErrorAnnotation and
   * registerIntentionAndFixes are static and work on a holder or annotation given as an argument
   * instead.
   */
  private AnnotationHolder myHolder;

  public JSAnnotatorProblemReporter(final AnnotationHolder holder) {
    myHolder = holder;
  }

  /**
   * Unwraps the AST node to its PSI element and reports a GENERIC_ERROR with no inspection id, so
   * the annotator inspection id from getAnnotatorInspectionId applies.
   */
  public Annotation registerGenericError(ASTNode nameIdentifier, String message, final IntentionAction... intentionActions) {
    return registerProblem(nameIdentifier.getPsi(), message, ProblemHighlightType.GENERIC_ERROR, intentionActions);
  }

  public Annotation registerGenericError(PsiElement nameIdentifier, String message, final IntentionAction... intentionActions) {
    return registerProblem(nameIdentifier, message, ProblemHighlightType.GENERIC_ERROR, null, LocalQuickFix.EMPTY_ARRAY, intentionActions);
  }

  public Annotation registerProblem(@Nullable PsiElement nameIdentifier, String message, @Nullable ProblemHighlightType type, IntentionAction... intentionActions) {
    return registerProblem(nameIdentifier, message, type, null, LocalQuickFix.EMPTY_ARRAY, intentionActions);
  }

  @Override
  @Nullable
  public Annotation registerProblem(PsiElement nameIdentifier, String message, @Nullable ProblemHighlightType type, @Nullable String inspectionId, LocalQuickFix... fixes) {
    return registerProblem(nameIdentifier, message, type, inspectionId, fixes, IntentionAction.EMPTY_ARRAY);
  }

  /**
   * Passes a null range, so the element's own text range is used, shortened for type-validation
   * problems.
   */
  @Nullable
  protected Annotation registerProblem(@Nullable PsiElement nameIdentifier,
                              String message,
                              @Nullable ProblemHighlightType type,
                              @Nullable String inspectionId,
                              @Nullable LocalQuickFix[] fixes,
                              @NotNull IntentionAction[] intentionActions) {
    return registerProblem(nameIdentifier, null, message, type, inspectionId, fixes, intentionActions);
  }

  @Nullable
  protected Annotation registerProblem(@Nullable PsiElement nameIdentifier,
                              final @Nullable TextRange range,
                              String message,
                              @Nullable ProblemHighlightType type,
                              @Nullable String inspectionId,
                              @Nullable LocalQuickFix[] fixes,
                              @NotNull IntentionAction[] intentionActions) {
    // A null id falls back to getAnnotatorInspectionId, so a subclass overriding it changes which
    // profile entry governs problems reported without an id; if that also returns null, all
    // profile and suppression checks are skipped.
    if (inspectionId == null) {
      inspectionId = getAnnotatorInspectionId();
    }
    TextRange registerFixesRange = range;

    // An explicit range wins; otherwise the element's range is used, and for the type-validation
    // inspection a multi-line range is cut to its first line.
    if (registerFixesRange == null && nameIdentifier != null) {
      registerFixesRange = nameIdentifier.getTextRange();

      if (JSValidateTypesInspection.SHORT_NAME.equals(inspectionId)) {
        registerFixesRange = shortenTextRange(nameIdentifier, registerFixesRange);
      }
    }
    // With neither a range nor an element there is nothing to mark, so nothing is reported and
    // null is returned.
    if (registerFixesRange == null) return null;

    final PsiFile file = nameIdentifier != null ? nameIdentifier.getContainingFile() : null;
    LocalInspectionToolWrapper localInspectionToolWrapper = null;
    HighlightDisplayKey displayKey = null;
    InspectionProfile inspectionProfile = null;
    Set<InspectionSuppressor> suppressors = null;

    // Profile checks need both an element and an id; each failed check returns null without
    // creating an annotation.
    if (nameIdentifier != null && inspectionId != null) {
      inspectionProfile = getInspectionProfile(nameIdentifier);

      localInspectionToolWrapper = getInspectionToolWrapper(nameIdentifier, inspectionId, inspectionProfile);
      displayKey = HighlightDisplayKey.find(inspectionId);

      // Returns null when the profile has no tool for the id or the tool is disabled for this
      // file.
      if (localInspectionToolWrapper == null || !inspectionProfile.isToolEnabled(displayKey, file)) return null;

      if (!IntentionAndInspectionFilter.isInspectionSupportedForElement(inspectionId, nameIdentifier)) return null;

      // Suppression is checked only for valid elements; the suppressors are kept so their suppress
      // actions can be offered as fixes later, and they stay null for an invalid element.
      if (nameIdentifier.isValid()) {
        suppressors = InspectionProfileEntry.getSuppressors(nameIdentifier);
        for (InspectionSuppressor suppressor : suppressors) {
          if (suppressor.isSuppressedFor(nameIdentifier, inspectionId)) return null;
        }

        LocalInspectionTool tool = (LocalInspectionTool)localInspectionToolWrapper.getTool();
        // Also honours suppression recognised by SuppressionUtil for the tool itself, besides the
        // registered suppressors.
        if (SuppressionUtil.inspectionResultSuppressed(nameIdentifier, tool)) {
          return null;
        }
      }
    }
    // Removes every " #loc" marker from the message, so "Unresolved variable #loc" becomes
    // "Unresolved variable".
    message = StringUtil.replace(message, " #loc","");

    Annotation annotation = null;
    // An error in a physical file outside the project scope is downgraded to
    // GENERIC_ERROR_OR_WARNING, so the branch below creates a warning instead of an error.
    if ((type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) && file != null) {
      FileViewProvider viewProvider = file.getViewProvider();
      if (viewProvider.isPhysical()) {
        VirtualFile vFile = viewProvider.getVirtualFile();
        GlobalSearchScope projectScope = ProjectScope.getProjectScope(file.getProject());
        if (!projectScope.contains(vFile)) {
          type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }
      }
    }

    // These four explicit types map straight to a holder severity, and the type is stored on the
    // annotation as its highlight type.
    if (type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) {
      annotation = myHolder.createErrorAnnotation(registerFixesRange, message);
      ((Annotation)annotation).setHighlightType(type);
    }
    else if (type == ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
      annotation = myHolder.createWarningAnnotation(registerFixesRange, message);
      ((Annotation)annotation).setHighlightType(type);
    }
    else if (type == ProblemHighlightType.WEAK_WARNING) {
      annotation = myHolder.createWeakWarningAnnotation(registerFixesRange, message);
      ((Annotation)annotation).setHighlightType(type);
    }
    else if (type == ProblemHighlightType.INFORMATION) {
      annotation = myHolder.createInfoAnnotation(registerFixesRange, message);
      ((Annotation)annotation).setHighlightType(type);
    }
    else if (localInspectionToolWrapper != null) {
      final LocalInspectionTool tool = (LocalInspectionTool)localInspectionToolWrapper.getTool();
      if (displayKey == null) return null;
      HighlightDisplayLevel defaultLevel = inspectionProfile.getErrorLevel(displayKey, nameIdentifier);

      // For the unresolved-variable inspection without strict property checking, only an element
      // that is the first child of its parent is reported; any other element returns null.
      if (tool instanceof JSUnresolvedVariableInspection &&
          !((JSUnresolvedVariableInspection)tool).myStrictlyCheckProperties) {
        final PsiElement parent = nameIdentifier.getParent();
        if (!parent.getFirstChild().equals(nameIdentifier)) return null;
      }
      // With strict global-definition checking on either unresolved inspection, an unqualified
      // reference expression is raised to ERROR whatever level the profile holds.
      if ((tool instanceof JSUnresolvedVariableInspection &&
           ((JSUnresolvedVariableInspection)tool).myStrictlyCheckGlobalDefinitions) ||
          ((tool instanceof JSUnresolvedFunctionInspection &&
            ((JSUnresolvedFunctionInspection)tool).myStrictlyCheckGlobalDefinitions))) {
        final PsiElement parent = nameIdentifier.getParent();

        if ((parent instanceof JSReferenceExpression) &&
            (((JSReferenceExpression)parent).getQualifier()==null)) {
          defaultLevel = HighlightDisplayLevel.ERROR;
        }
      }
      // At ERROR level, LIKE_UNKNOWN_SYMBOL becomes an ERROR highlight and any other type becomes
      // GENERIC_ERROR; a level that is neither ERROR nor WARNING leaves annotation null and falls
      // to the weak warning below.
      if (defaultLevel == HighlightDisplayLevel.ERROR) {
        final ProblemHighlightType error = type == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL ?
                                         ProblemHighlightType.ERROR : ProblemHighlightType.GENERIC_ERROR;
        annotation = createErrorAnnotation(registerFixesRange, message, error, myHolder);
      }
      else if (defaultLevel == HighlightDisplayLevel.WARNING) {
        annotation = myHolder.createWarningAnnotation(registerFixesRange, message);
      }

      if (annotation == null) {
        annotation = myHolder.createWeakWarningAnnotation(registerFixesRange, message);
      }
    }
    else {
      // No explicit type and no tool wrapper, for example when the id was null: the problem is
      // shown as a weak warning.
      annotation = myHolder.createWeakWarningAnnotation(registerFixesRange, message);
    }

    // Copies the caller's fixes, or starts empty for null, and appends each suppressor's suppress
    // actions for this id and element.
    List<LocalQuickFix> fixesWithSuppress = fixes != null ? ContainerUtil.newArrayList(fixes) : ContainerUtil.<LocalQuickFix>newArrayList();
    if (suppressors != null) {
      for (InspectionSuppressor suppressor : suppressors) {
        ContainerUtil.addAll(fixesWithSuppress, suppressor.getSuppressActions(nameIdentifier, inspectionId));
      }
    }

    // Fixes need both an element and its file; without them the annotation is still returned, just
    // with no fixes.
    if (nameIdentifier != null && file != null) {
      registerIntentionAndFixes(nameIdentifier, fixesWithSuppress.toArray(new LocalQuickFix[fixesWithSuppress.size()]),
                                intentionActions, annotation, file, displayKey);
    }
    return annotation;
  }

  /**
   * Throws IllegalStateException when the project has no inspection profile, so callers can use
   * the result without a null check.
   */
  @NotNull
  private static InspectionProfile getInspectionProfile(@NotNull final PsiElement nameIdentifier) {
    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(nameIdentifier.getProject()).getInspectionProfile();

    if (inspectionProfile == null) throw new IllegalStateException();
    return inspectionProfile;
  }

  /**
   * Casts the profile entry for the id to a local inspection wrapper; a null result makes
   * registerProblem return null.
   */
  private static LocalInspectionToolWrapper getInspectionToolWrapper(@NotNull final PsiElement nameIdentifier,
                                                   @NotNull final String inspectionId,
                                                   final InspectionProfile inspectionProfile) {
    return (LocalInspectionToolWrapper)inspectionProfile.getInspectionTool(inspectionId, nameIdentifier);
  }

  /**
   * Only quick fixes that are also IntentionActions, and SuppressQuickFixes converted to suppress
   * intentions, are registered; any other fix kind is skipped. The pointer returned by one
   * FixAndIntentionAction is passed to the next, so they can share it.
   */
  public static void registerIntentionAndFixes(@NotNull PsiElement nameIdentifier,
                                               @Nullable LocalQuickFix[] fixes,
                                               @NotNull IntentionAction[] intentionActions,
                                               @NotNull Annotation annotation,
                                               @NotNull PsiFile file,
                                               @Nullable HighlightDisplayKey displayKey) {
    boolean fixRegistered = false;

    if (fixes != null) {
      SmartPsiElementPointer ptr = null;
      for(LocalQuickFix l:fixes) {
        if (l instanceof IntentionAction) {
          annotation.registerFix((IntentionAction)l, null, displayKey);
          fixRegistered = true;

          if (l instanceof FixAndIntentionAction) {
            ptr = ((FixAndIntentionAction)l).registerElementRefForFix(nameIdentifier, ptr);
          }
        } else if (l instanceof SuppressQuickFix) {
          fixRegistered = true;
          annotation.registerFix(SuppressIntentionActionFromFix.convertBatchToSuppressIntentionAction((SuppressQuickFix)l), null,
                                 displayKey);
        }
      }
    }

    // Intention actions are always registered, but they do not count as fixes for the empty-action
    // rule below.
    for (IntentionAction action:intentionActions) {
      annotation.registerFix(action, null, displayKey);
    }

    // ECMAScript L4 files and annotations without a display key never get the empty action.
    if (!file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4) && displayKey != null && !fixRegistered) {
      // no fix was registered: add an empty action named after the inspection
      String displayName = HighlightDisplayKey.getDisplayNameByKey(displayKey);

      if (displayName != null) {
        annotation.registerFix(new EmptyIntentionAction(displayName), null, displayKey);
      }
    }
  }

  // cuts a multi-line range down to the end of its first line
  public static TextRange shortenTextRange(PsiElement place, TextRange opRange) {
    Document document = PsiDocumentManager.getInstance(place.getProject()).getDocument(place.getContainingFile());

    if (document != null && document.getLineNumber(opRange.getStartOffset()) < document.getLineNumber(opRange.getEndOffset())) {
      opRange = new TextRange(
        opRange.getStartOffset(),
        document.getLineEndOffset(document.getLineNumber(opRange.getStartOffset()))
      );
    }
    return opRange;
  }

  /**
   * Marks the element's whole text range as an error with the given highlight type.
   */
  @Deprecated
  public static Annotation createErrorAnnotation(final PsiElement nameIdentifier, final String message, final ProblemHighlightType type, @NotNull AnnotationHolder holder) {
    return createErrorAnnotation(nameIdentifier.getTextRange(), message, type, holder);
  }

  /**
   * Creates the error annotation on the given holder and stores the highlight type on it.
   */
  private static Annotation createErrorAnnotation(final TextRange opRange, final String message, final ProblemHighlightType type, @NotNull AnnotationHolder holder) {
    Annotation annotation = holder.createErrorAnnotation(opRange, message);
    annotation.setHighlightType(type);
    return annotation;
  }

  /**
   * Default inspection id for problems reported without one; subclasses may return a different id,
   * or null to skip all profile checks.
   */
  @Nullable
  protected String getAnnotatorInspectionId() {
    return JSAnnotatorInspection.SHORT_NAME;
  }
}
