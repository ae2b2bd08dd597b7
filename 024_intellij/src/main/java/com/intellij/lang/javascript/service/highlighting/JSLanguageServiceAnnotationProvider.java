/*
 * Turns errors reported by a JavaScript language service into editor highlight infos, and mirrors
 * whether a file has errors into WolfTheProblemSolver. convertToHighlightingInfos keeps only the
 * service errors that belong to the given local file and resolves each one to an element or a
 * range. It then builds one HighlightInfo per error through registerAnnotation, which picks the
 * highlight type, tooltip, end-of-line placement and fixes. updateWolfTheProblemSolver takes that
 * converted list and flags or clears the file under one shared source key.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.problems.WolfTheProblemSolver;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLanguageServiceAnnotationProvider {
  /**
   * Key passed to every report and clear call below, tying them all to one external problem
   * source.
   */
  @NonNls public static final String JS_SERVICE_SOURCE = "JS Language Service Source";

  /**
   * Marks the file as having problems only when at least one info has exactly ERROR severity;
   * warnings and weaker severities clear it. A file with no document is cleared without looking at
   * the infos.
   */
  static void updateWolfTheProblemSolver(@NotNull PsiFile file, @NotNull final List<? extends HighlightInfo> holder) {
    final Project project = file.getProject();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    final VirtualFile virtualFile = file.getVirtualFile();
    if (document == null) {
      WolfTheProblemSolver.getInstance(project).clearProblemsFromExternalSource(virtualFile, JS_SERVICE_SOURCE);
      return;
    }

    final boolean hasErrorResults = ContainerUtil.exists(holder, info -> info.getSeverity() == HighlightSeverity.ERROR);

    if (hasErrorResults) {
      WolfTheProblemSolver.getInstance(project).reportProblemsFromExternalSource(virtualFile, JS_SERVICE_SOURCE);
    }
    else {
      WolfTheProblemSolver.getInstance(project).clearProblemsFromExternalSource(virtualFile, JS_SERVICE_SOURCE);
    }
  }

  @NotNull
  static List<HighlightInfo> convertToHighlightingInfos(@NotNull PsiFile file, @Nullable List<? extends JSAnnotationError> annotationResult, @NotNull JSLanguageService languageService) {
    VirtualFile virtualFile = file.getVirtualFile();
    // Only files on the local file system are handled; any other file, or a null virtual file,
    // yields an empty list.
    if (virtualFile == null || !virtualFile.isInLocalFileSystem()) return List.of();

    Project project = file.getProject();
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return List.of();

    // An error's path is compared against three forms of this file's path: the VFS path, the
    // canonical path and the local-file form of the NIO path.
    String fileExternalUrl = virtualFile.getPath();
    String filePath = virtualFile.getCanonicalPath();
    VirtualFileSystem fs = virtualFile.getFileSystem();
    Path nioTempFile = fs.getNioPath(virtualFile);
    // Without an NIO path the local-file form cannot be built, so nothing is returned.
    if (nioTempFile == null) return List.of();
    List<HighlightInfo> holder = new ArrayList<>(annotationResult.size());
    String tmpFilePath = LocalFilePath.asLocalFilePath(nioTempFile);

    for (JSAnnotationError result : annotationResult) {
      String annotationFilePath = result.getAbsoluteFilePath();
      // By operator precedence this skips an error whose path is empty or equals none of the three
      // forms, so an error reported for a different file is dropped here.
      if (StringUtil.isEmpty(annotationFilePath) ||
          (!FileUtil.pathsEqual(annotationFilePath, fileExternalUrl) &&
          !FileUtil.pathsEqual(annotationFilePath, filePath)) &&
          !FileUtil.pathsEqual(annotationFilePath, tmpFilePath)) {
        continue;
      }

      try {
        // Errors that cannot be resolved to a location, or that resolve to neither an element nor
        // a range, are skipped instead of highlighted.
        JSLanguageServiceUtil.PsiElementInfo elementInfo = JSLanguageServiceUtil.getElementInfo(file, document, result);
        if (elementInfo == null) continue;
        PsiElement element = elementInfo.getElement();
        TextRange annotationRange = elementInfo.getRange();
        if (element == null && annotationRange == null) continue;

        HighlightInfo annotation = registerAnnotation(file, result, element, annotationRange, languageService, document);
        holder.add(annotation);
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
      }
    }

    return holder;
  }

  /**
   * Builds one HighlightInfo. The caller ensures that element or range is non-null, and the range
   * falls back to the element's text range.
   */
  private static HighlightInfo registerAnnotation(@NotNull PsiFile file,
                                                  @NotNull JSAnnotationError result,
                                                  @Nullable final PsiElement element,
                                                  @Nullable TextRange range,
                                                  @NotNull JSLanguageService languageService,
                                                  @NotNull @SuppressWarnings("SameParameterValue") Document document) {
    assert element != null || range != null;
    String message = result.getDescription();
    if (range == null) range = element.getTextRange();
    ProblemHighlightType highlightType = result.getHighlightType();
    // When the service gives no explicit highlight type, ERROR severity maps to GENERIC_ERROR and
    // any other severity goes through the standard severity conversion.
    if (highlightType == null) {
      highlightType =
        result.getSeverity() == HighlightSeverity.ERROR ? ProblemHighlightType.GENERIC_ERROR
                                                        : HighlightInfo.convertSeverityToProblemHighlight(result.getSeverity());
    }
    // The final info type comes from the highlight type and severity, resolved with the project's
    // severity registrar.
    HighlightInfoType highlightInfoType =
      ProblemDescriptorUtil.getHighlightInfoType(highlightType, result.getSeverity(),
                                                 SeverityRegistrar.getSeverityRegistrar(file.getProject()));
    String tooltip = result.getTooltipText();

    // fill out a HighlightInfo
    HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(highlightInfoType).range(range).description(message);
    // The service's tooltip is used as given; otherwise the plain message is XML-escaped so it
    // shows literally in the tooltip.
    builder.escapedToolTip(tooltip != null ? tooltip : StringUtil.escapeXmlEntities(message));

    // Errors that sit on a line break or past the end of the text are drawn at the end of the line
    // instead of over a zero- or one-character range.
    if (isAnnotationAtEndOfLine(range, document)) {
      builder.endOfLine();
    }

    // Quick fixes are requested from the service for this error and element, which may be null,
    // and are registered without extra options or a range.
    Collection<? extends IntentionAction> fixes = languageService.getServiceFixes(file, element, result);
    fixes.forEach(fix -> builder.registerFix(fix, null, null, null, null));
    return builder.create();
  }

  /**
   * True when the range starts at or past the document end, or starts on a '\n' and spans zero or
   * one character. For the text "ab\ncd", [2,2] and [2,3] are true, [1,3] is false because offset
   * 1 is 'b', and [5,5] is true because 5 equals the length.
   */
  private static boolean isAnnotationAtEndOfLine(@NotNull Segment annotation, @NotNull Document document) {
    int startOffset = annotation.getStartOffset();
    int endOffset = annotation.getEndOffset();
    if (startOffset >= document.getTextLength()) return true;

    return document.getImmutableCharSequence().charAt(startOffset) == '\n' && (startOffset == endOffset || endOffset == startOffset + 1);
  }

}
