/*
 * Turns problems found in JavaScript code into editor annotations, either from an annotator (no
 * inspection id) or on behalf of a named inspection. registerProblem drops the problem if the file
 * is excluded, the inspection is off, or the element is suppressed. Otherwise it fills in the
 * message placeholders, derives the severity and highlight type, and collects suppress actions and
 * fixes, then passes everything to createAnnotation, which writes into the AnnotationHolder. The
 * static helpers registerIntentionAndFixes and shortenTextRange serve callers that build
 * annotations through an AnnotationBuilder.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressIntentionActionFromFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.IntentionAndInspectionFilter;
import com.intellij.lang.javascript.inspections.JSAnnotatorInspection;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.ProjectScope;
import com.intellij.testFramework.LightVirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnnotatorProblemReporter {

  /**
   * Null when built from a PsiFile, so the base createAnnotation cannot be used with such an
   * instance.
   */
  private final AnnotationHolder myHolder;
  /**
   * Computed once per reporter. It only gates problems that carry an explicit inspection id.
   */
  private final boolean myShouldReportInspectionProblems;

  public JSAnnotatorProblemReporter(@NotNull AnnotationHolder holder) {
    myHolder = holder;
    // The file under annotation decides whether inspection problems are reported.
    myShouldReportInspectionProblems = shouldReportInspectionProblems(holder.getCurrentAnnotationSession().getFile());
  }

  public JSAnnotatorProblemReporter(@NotNull PsiFile file) {
    myHolder = null;
    myShouldReportInspectionProblems = shouldReportInspectionProblems(file);
  }

  public void registerGenericError(@NotNull final ASTNode nameIdentifier, @NotNull final String message, IntentionAction @NotNull ... intentionActions) {
    registerGenericError(nameIdentifier.getPsi(), message, intentionActions);
  }

  public void registerGenericError(@NotNull final PsiElement nameIdentifier, @NotNull final String message, IntentionAction @NotNull ... intentionActions) {
    // With a null inspection id the problem counts as an annotator problem, so it is reported even
    // where inspection problems are switched off.
    registerProblem(nameIdentifier, null, message, ProblemHighlightType.GENERIC_ERROR, null, LocalQuickFix.EMPTY_ARRAY, intentionActions);
  }

  public void registerProblem(@Nullable final PsiElement nameIdentifier, @Nullable TextRange range, @NotNull String message,
                              @Nullable ProblemHighlightType type,
                              @Nullable String inspectionId, final LocalQuickFix @NotNull [] fixes, final IntentionAction @NotNull [] intentionActions) {

    // Inspection problems in library or out-of-content files are dropped here, while annotator
    // problems (null id) pass on to use the annotator inspection id.
    if (inspectionId != null && !myShouldReportInspectionProblems) return;
    final boolean isAnnotatorInspection = inspectionId == null;
    // getAnnotatorInspectionId may return null, in which case all profile and suppression checks
    // below are skipped.
    inspectionId = isAnnotatorInspection ? getAnnotatorInspectionId() : inspectionId;

    if (range == null && nameIdentifier != null) {
      range = nameIdentifier.getTextRange();
    }
    // With neither a range nor an element there is nothing to anchor the annotation to.
    if (range == null) {
      return;
    }

    final PsiFile file = nameIdentifier != null ? nameIdentifier.getContainingFile() : null;

    LocalInspectionToolWrapper localInspectionToolWrapper = null;
    HighlightDisplayKey displayKey = null;
    InspectionProfile inspectionProfile = null;
    Set<InspectionSuppressor> suppressors = null;

    if (nameIdentifier != null && inspectionId != null) {
      inspectionProfile = getInspectionProfile(nameIdentifier);
      localInspectionToolWrapper = getInspectionToolWrapper(nameIdentifier, inspectionId, inspectionProfile);
      displayKey = HighlightDisplayKey.find(inspectionId);

      // Both a tool missing from the current profile and a tool disabled for this file end the
      // report silently.
      if (localInspectionToolWrapper == null || !inspectionProfile.isToolEnabled(displayKey, file)) {
        return;
      }

      if (!IntentionAndInspectionFilter.isInspectionSupportedForElement(inspectionId, nameIdentifier)) {
        return;
      }

      // Suppressors are only gathered for valid elements; for an invalid one suppressors stays
      // null and no suppress actions are offered later.
      if (nameIdentifier.isValid()) {
        suppressors = InspectionProfileEntry.getSuppressors(nameIdentifier);
        for (InspectionSuppressor suppressor : suppressors) {
          if (suppressor.isSuppressedFor(nameIdentifier, inspectionId)) {
            return;
          }
        }

        // The cast relies on the profile entry for this id wrapping a LocalInspectionTool.
        LocalInspectionTool tool = (LocalInspectionTool) localInspectionToolWrapper.getTool();
        if (SuppressionUtil.inspectionResultSuppressed(nameIdentifier, tool)) {
          return;
        }
      }
    }

    // The " #loc" marker is removed together with its leading space, then #ref becomes the
    // highlighted text. For example, "Unresolved variable #ref" over the text foo gives
    // "Unresolved variable foo".
    message = StringUtil.replace(message, " #loc", "");
    String ref;
    if (nameIdentifier != null) {
      ref = ProblemDescriptorUtil.extractHighlightedText(range, nameIdentifier);
    }
    else {
      ref = "";
    }
    message = StringUtil.replace(message, "#ref", ref);

    // Errors in physical files outside the project scope are downgraded to
    // GENERIC_ERROR_OR_WARNING, which the next block maps to WARNING; non-physical files keep the
    // error.
    if ((type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) && file != null) {
      final FileViewProvider viewProvider = file.getViewProvider();
      if (viewProvider.isPhysical()) {
        if (!ProjectScope.getProjectScope(file.getProject()).contains(viewProvider.getVirtualFile())) {
          type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        }
      }
    }

    // Explicit highlight types map straight to a severity; other types, including null, fall
    // through to the inspection profile.
    HighlightSeverity severity;
    if (type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) {
      severity = HighlightSeverity.ERROR;
    }
    else if (type == ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
      severity = HighlightSeverity.WARNING;
    }
    else if (type == ProblemHighlightType.WEAK_WARNING) {
      severity = HighlightSeverity.WEAK_WARNING;
    }
    else if (type == ProblemHighlightType.INFORMATION) {
      severity = HighlightSeverity.INFORMATION;
    }
    else if (localInspectionToolWrapper != null) {
      // displayKey is null when no key is registered for the id, and then no severity can be read
      // from the profile.
      if (displayKey == null) {
        return;
      }

      final HighlightDisplayLevel defaultLevel = inspectionProfile.getErrorLevel(displayKey, nameIdentifier);
      if  (defaultLevel == HighlightDisplayLevel.ERROR) {
        type = type == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL ? ProblemHighlightType.ERROR:ProblemHighlightType.GENERIC_ERROR;
        severity = HighlightSeverity.ERROR;
      } else if (defaultLevel == HighlightDisplayLevel.WARNING) {
        severity = HighlightSeverity.WARNING;
      } else {
        severity = HighlightSeverity.WEAK_WARNING;
      }
    }
    else {
      // Without a tool wrapper, for instance when no element was given, the problem is shown as a
      // weak warning.
      severity = HighlightSeverity.WEAK_WARNING;
    }
    // A type that was still null everywhere above is derived back from the chosen severity.
    if (type == null) {
      type = HighlightInfo.convertSeverityToProblemHighlight(severity);
    }

    final ProblemGroup problemGroup;
    // Suppress actions are grouped only for annotator problems whose suppressors were gathered,
    // that is a valid element and a non-null annotator id.
    if (isAnnotatorInspection && suppressors != null) {

      final String finalInspectionId = inspectionId;
      SuppressIntentionAction[] actions = suppressors
        .stream()
        .flatMap(suppressor -> Arrays.stream(suppressor.getSuppressActions(nameIdentifier, finalInspectionId)))
        .map(fix -> SuppressIntentionActionFromFix.convertBatchToSuppressIntentionAction(fix))
        .toArray(SuppressIntentionAction[]::new);

      problemGroup = new JSAnnotatorProblemGroup(actions, finalInspectionId);
    } else {
      problemGroup = null;
    }

    // Fixes need both an element and its file; otherwise the annotation carries none.
    final List<IntentionAction> fixesToRegister = nameIdentifier != null && file != null
                                                  ? getFixes(nameIdentifier, fixes, intentionActions, file, displayKey)
                                                  : Collections.emptyList();

    createAnnotation(range, message, type, displayKey, severity, problemGroup, fixesToRegister);
  }

  /**
   * Relies on myHolder, so instances built from a PsiFile must not reach this base version.
   */
  protected void createAnnotation(@NotNull TextRange range,
                                  @NotNull String message, @NotNull ProblemHighlightType type, @Nullable HighlightDisplayKey displayKey,
                                  @NotNull HighlightSeverity severity, @Nullable ProblemGroup problemGroup,
                                  @NotNull List<? extends IntentionAction> fixesToRegister) {
    final Annotation annotation = myHolder.createAnnotation(severity, range, message);
    annotation.setHighlightType(type);
    if (problemGroup != null) {
      annotation.setProblemGroup(problemGroup);
    }
    for (IntentionAction fix : fixesToRegister) {
      // Each fix is tied to displayKey and gets a null range, so it applies to the whole
      // annotation.
      annotation.registerFix(fix, null, displayKey);
    }
  }

  /**
   * Injected fragments are judged by their host file. Files with no virtual file, and light files,
   * always report; other files report only if they are in project content and not in a library.
   */
  private static boolean shouldReportInspectionProblems(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file instanceof VirtualFileWindow) file = ((VirtualFileWindow)file).getDelegate();
    if (file != null && !(file instanceof LightVirtualFile)) {
      ProjectFileIndex fileIndex = ProjectFileIndex.SERVICE.getInstance(psiFile.getProject());
      return fileIndex.isInContent(file) && !fileIndex.isInLibrary(file);
    }
    return true;
  }

  @NotNull
  private static InspectionProfile getInspectionProfile(@NotNull final PsiElement nameIdentifier) {
    return InspectionProjectProfileManager.getInstance(nameIdentifier.getProject()).getCurrentProfile();
  }

  private static LocalInspectionToolWrapper getInspectionToolWrapper(@NotNull final PsiElement nameIdentifier,
                                                                     @NotNull final String inspectionId,
                                                                     @NotNull final InspectionProfile inspectionProfile) {
    // The cast assumes the profile entry for this id is a local inspection wrapper.
    return (LocalInspectionToolWrapper)inspectionProfile.getInspectionTool(inspectionId, nameIdentifier);
  }

  /**
   * Builder-based counterpart of the fix registration in registerProblem. Callers must continue
   * with the returned builder, because each registered fix yields a new one.
   */
  public static AnnotationBuilder registerIntentionAndFixes(@NotNull final PsiElement nameIdentifier,
                                                            final LocalQuickFix @NotNull [] fixes,
                                                            final IntentionAction @NotNull [] intentionActions,
                                                            @NotNull AnnotationBuilder builder,
                                                            @NotNull final PsiFile file,
                                                            @Nullable final HighlightDisplayKey displayKey) {

    final List<IntentionAction> fixesToRegister = getFixes(nameIdentifier, fixes, intentionActions, file, displayKey);
    for (IntentionAction fix : fixesToRegister) {
      AnnotationBuilder.FixBuilder fb = builder.newFix(fix);
      if (displayKey != null) {
         fb = fb.key(displayKey);
      }
      // registerFix returns the builder that the next fix chains onto.
      builder = fb.registerFix();
    }

    return builder;
  }

  /**
   * Quick fixes that are not also IntentionActions are skipped. The result lists the qualifying
   * quick fixes first, then the intention actions, each in the order given.
   */
  @NotNull
  private static List<IntentionAction> getFixes(@NotNull final PsiElement nameIdentifier,
                                                final LocalQuickFix @NotNull [] fixes,
                                                final IntentionAction @NotNull [] intentionActions,
                                                @NotNull final PsiFile file, @Nullable final HighlightDisplayKey displayKey) {

    final List<IntentionAction> result = new ArrayList<>();
    boolean fixRegistered = false;

    SmartPsiElementPointer<?> pointer = null;
    for (LocalQuickFix l : fixes) {
      if (l instanceof IntentionAction) {
        result.add((IntentionAction)l);
        fixRegistered = true;
        if (l instanceof FixAndIntentionAction) {
          // One pointer is threaded through every FixAndIntentionAction, and each receives the
          // pointer returned by the previous one.
          pointer = ((FixAndIntentionAction)l).registerElementRefForFix(nameIdentifier, pointer);
        }
      }
    }

    for (IntentionAction action : intentionActions) {
      fixRegistered = true;
      result.add(action);
    }


    // When no fix was added and the file is not ECMAScript L4, a placeholder action named after
    // the inspection is added, so the highlight still offers an action for that inspection key.
    if (!file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4) && displayKey != null && !fixRegistered) {
      final String displayName = HighlightDisplayKey.getDisplayNameByKey(displayKey);
      if (displayName != null) {
        result.add(new EmptyIntentionAction(displayName));
      }
    }
    return result;
  }

  public static TextRange shortenTextRange(@NotNull final PsiElement place, TextRange range) {
    // A range spanning several lines is cut to the end of its first line
    Document document = PsiDocumentManager.getInstance(place.getProject()).getDocument(place.getContainingFile());
    // Without a document, line positions are unknown and the range is returned unchanged.
    if (document == null) return range;
    boolean isMultiLine = document.getLineNumber(range.getStartOffset()) < document.getLineNumber(range.getEndOffset());
    // For example, with a range of 10 to 50 where the line holding offset 10 ends at 25, the
    // result is 10 to 25.
    if (isMultiLine) {
      range = new TextRange(
        range.getStartOffset(),
        document.getLineEndOffset(document.getLineNumber(range.getStartOffset()))
      );
    }
    return range;
  }

  @Nullable
  protected String getAnnotatorInspectionId() {
    // Default id for annotator problems; subclasses may return another id, or null to skip profile
    // checks.
    return JSAnnotatorInspection.SHORT_NAME;
  }
}
