/*
 * Turns a JSLinterAnnotationResult into editor highlighting for one PsiFile. A caller builds the
 * object, can set tab size and highlighting granularity through the chained setters, and then
 * calls apply. apply reads the file's document, annotates each error through createAnnotation and
 * calculateAnnotationRange, and attaches fixes. The file-level annotation is handled in two ways:
 * in batch mode it becomes an ordinary annotation, and otherwise it is shown or cleared as an
 * editor notification panel. The setters must run before apply, because the range calculation
 * reads those fields during it.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.Function;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterAnnotationsBuilder<T extends JSLinterState> {

  @NotNull private final PsiFile myFile;
  @NotNull private final JSLinterAnnotationResult<T> myResult;
  @NotNull private final AnnotationHolder myHolder;
  @NotNull private final HighlightDisplayKey myKey;
  @NotNull private final UntypedJSLinterConfigurable myConfigurable;
  @NotNull private final String myPrefix;
  /**
   * Columns per tab character when a linter column is mapped to an offset; 1 or less means plain
   * one-offset-per-column arithmetic.
   */
  private int myTabSize = 1;
  /**
   * Starts as none, which gives single-character ranges; line spans the whole line and element
   * spans the PSI leaf at the error.
   */
  @NotNull private JSLinterWithInspectionExternalAnnotator.HighlightingGranularity myHighlightingGranularity;
  @NotNull private final Class<? extends JSLinterInspection> myInspectionClass;
  @NotNull private final JSLinterStandardFixes myStandardFixes;

  public JSLinterAnnotationsBuilder(@NotNull PsiFile file,
                                    @NotNull JSLinterAnnotationResult<T> annotationResult,
                                    @NotNull AnnotationHolder holder,
                                    @NotNull UntypedJSLinterConfigurable configurable,
                                    @NotNull String errorPrefix,
                                    @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                    @NotNull JSLinterStandardFixes fixes) {
    myFile = file;
    myResult = annotationResult;
    myHolder = holder;
    myKey = JSLinterInspection.getHighlightDisplayKeyByClass(inspectionClass);
    myConfigurable = configurable;
    myPrefix = errorPrefix;
    myInspectionClass = inspectionClass;
    myStandardFixes = fixes;

    myHighlightingGranularity = JSLinterWithInspectionExternalAnnotator.HighlightingGranularity.none;
  }

  @NotNull
  public JSLinterAnnotationsBuilder<T> setTabSize(int tabSize) {
    myTabSize = tabSize;
    return this;
  }

  public void apply() {
    // Without a document there are no line offsets to map to, so nothing is annotated.
    Document document = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    if (document == null) return;

    InspectionProjectProfileManager inspectionProjectProfileManager = InspectionProjectProfileManager.getInstance(myFile.getProject());
    SeverityRegistrar severityRegistrar = inspectionProjectProfileManager.getSeverityRegistrar();

    EditorColorsScheme colorsScheme = myResult.getInput().getColorsScheme();

    // Text attributes come from the input's color scheme and the project's severity registrar, and
    // are resolved per severity as each annotation is made.
    Function<HighlightSeverity, TextAttributes> severityTextAttributesProvider =
      severity -> JSLinterUtil.getTextAttributes(colorsScheme, severityRegistrar, severity);

    // Passes a cap of 10 for errors at the same position before any annotation is made; only this
    // limited list is annotated below.
    List<JSLinterError> limitedErrors = JSLinterUtil.limitErrorsAtTheSamePosition(myResult.getErrors(), 10);

    // In batch mode the file-level message becomes a normal annotation; otherwise it goes to the
    // notification panel instead.
    if (myHolder.isBatchMode()) {
      if (myResult.hasFileLevelInfo()) {
        JSLinterFileLevelAnnotation fileLevelError = myResult.getFileLevelError();
        JSLinterError globalLinterError = new JSLinterError(1, 1, fileLevelError.getMessage(), null, fileLevelError.getSeverity());
        Annotation annotation = createAnnotation(document, globalLinterError, severityTextAttributesProvider);
        if (annotation != null) {
          // These fixes come from the file-level annotation's own fix set, not myStandardFixes,
          // and are registered without the inspection key.
          List<IntentionAction> actions = fileLevelError.getFixes().createListForError(myResult.getConfigFile(), myConfigurable,
                                                                                       globalLinterError);
          actions.forEach(action -> annotation.registerFix(action));
        }
      }
    }
    else {
      createFileLevelAnnotations();
    }

    for (JSLinterError linterError : limitedErrors) {
      Annotation annotation = createAnnotation(document, linterError, severityTextAttributesProvider);
      if (annotation != null) {
        // A missing provider and a null group both leave the annotation without a problem group.
        Function<JSLinterErrorBase, ProblemGroup> getProblemGroup = myStandardFixes.getProblemGroup();
        ProblemGroup problemGroup = getProblemGroup != null ? getProblemGroup.fun(linterError) : null;

        if (problemGroup != null) {
          annotation.setProblemGroup(problemGroup);
        }

        List<IntentionAction> list = myStandardFixes.createListForError(myResult.getConfigFile(), myConfigurable, linterError);
        // Per-error fixes are registered with myKey, unlike the batch file-level fixes above.
        list.forEach(action -> annotation.registerFix(action, null, myKey));
      }
    }
  }

  /**
   * Shows the file-level annotation as an editor notification when the result has one; otherwise
   * it clears the notification for this file and inspection class, so a panel from an earlier run
   * does not stay.
   */
  private void createFileLevelAnnotations() {
    JSLinterFileLevelAnnotation error = myResult.getFileLevelError();

    if (error != null) {
      error.prefix(myPrefix);

      // The panel offers only the annotation's own fixes, with the edit-settings and edit-config
      // options switched off.
      JSLinterStandardFixes fixes = new JSLinterStandardFixes()
        .setShowEditSettings(false)
        .setOtherFixes(error.getFixes().createList(myResult.getConfigFile(), myConfigurable))
        .setEditConfig(false);

      // A new annotation is built around those fixes; the short message is copied separately
      // because the constructor does not take it.
      JSLinterFileLevelAnnotation copy =
        new JSLinterFileLevelAnnotation(error.getIcon(), error.getMessage(), error.getSeverity(), fixes);

      if (error.getShortMessage() != null) {
        copy.setShortMessage(error.getShortMessage());
      }

      JSLinterEditorNotificationPanel.setNotification(myFile.getProject(), myInspectionClass, myFile.getVirtualFile(), copy);
    }
    else {
      JSLinterEditorNotificationPanel.clearNotification(myFile.getProject(), myInspectionClass, myFile.getVirtualFile());
    }
  }

  /**
   * Returns null when the line is outside the document or when calculateAnnotationRange rejects
   * the position, which includes a suppressor covering it.
   */
  @Nullable
  private Annotation createAnnotation(@NotNull Document document,
                                      @NotNull JSLinterError linterError,
                                      @NotNull Function<HighlightSeverity, TextAttributes> severityTextAttributesProvider) {
    int errorLine = linterError.getLine();
    int errorColumn = linterError.getColumn();

    // Lines are zero-based here: errorLine must fall in 0..lineCount-1.
    if (errorLine >= 0 && errorLine < document.getLineCount()) {
      TextRange range = calculateAnnotationRange(document, errorLine, errorColumn);
      if (range == null) {
        return null;
      }

      // For example, prefix "P: ", description "Unexpected x" and code "c1" give "P: Unexpected x
      // (c1)".
      String message = myPrefix + linterError.getDescription();
      String code = linterError.getCode();
      if (code != null) {
        message += " ("+ code + ")";
      }

      // The linter's own severity is mapped through the inspection settings for this file before
      // the text attributes are chosen.
      HighlightSeverity severity =
        JSLinterInspection.getSeverityForError(linterError.getSeverity(), myFile, myInspectionClass);
      TextAttributes severityTextAttributes = severityTextAttributesProvider.fun(severity);

      Annotation annotation = JSLinterUtil.createAnnotation(myHolder, severity, severityTextAttributes, range, message);
      annotation.setTooltip(JSLinterUtil.addHtmlURLMarkupIfNeeded(message));
      // True when the range starts at the line end, for example column -1 under non-line
      // granularity, so the marker is drawn past the last character.
      annotation.setAfterEndOfLine(range.getStartOffset() == document.getLineEndOffset(errorLine));

      return annotation;
    }

    return null;
  }

  /**
   * Maps a line and column to the range to highlight. Returns null when the offset comes out as -1
   * or a suppressor covers the element at that offset.
   */
  private TextRange calculateAnnotationRange(@NotNull Document document, int errorLine, int errorColumn) {
    int endOffset = document.getLineEndOffset(errorLine);
    int startOffset = document.getLineStartOffset(errorLine);
    int errorOffset;
    // Column -1 means the linter gave no column: line granularity anchors at the line start, and
    // every other granularity anchors at the line end.
    if (errorColumn == -1) {
      errorOffset = JSLinterWithInspectionExternalAnnotator.HighlightingGranularity.line == myHighlightingGranularity ? startOffset : endOffset;
    }
    else {
      errorOffset = calcErrorStartOffsetInDocument(document, startOffset, endOffset, errorColumn, myTabSize);
      // The clamp keeps the offset inside the text; for an empty document it gives -1, which
      // returns null below.
      errorOffset = Math.min(errorOffset, document.getTextLength() - 1);
    }
    if (errorOffset == -1) {
      return null;
    }
    // Suppression is checked on the leaf at the error offset against the inspection key's ID, so
    // any suppressor registered for that element can hide the error.
    PsiElement elementAt = myFile.findElementAt(errorOffset);
    if (elementAt != null && elementAt.isValid()) {
      Set<InspectionSuppressor> suppressors = InspectionProfileEntry.getSuppressors(elementAt);
      for (InspectionSuppressor suppressor : suppressors) {
        if (suppressor.isSuppressedFor(elementAt, myKey.getID())) {
          return null;
        }
      }
    }

    // Line granularity highlights from the line start to the line end whatever the column.
    if (JSLinterWithInspectionExternalAnnotator.HighlightingGranularity.line.equals(myHighlightingGranularity)) {
      return new TextRange(startOffset, endOffset);
    }

    if (JSLinterWithInspectionExternalAnnotator.HighlightingGranularity.element.equals(myHighlightingGranularity) && (elementAt != null && elementAt.isValid())) {
      // A whitespace leaf can start on an earlier line, so its start is raised to this line's
      // start.
      if (elementAt instanceof PsiWhiteSpace) {
        TextRange textRange = elementAt.getTextRange();
        return new TextRange(Math.max(startOffset, textRange.getStartOffset()), textRange.getEndOffset());
      }
      else {
        return elementAt.getTextRange();
      }
    }

    // Default for none, and the fallback when element granularity finds no valid leaf: one
    // character at the error offset, so offset 105 gives the range 105..106.
    return new TextRange(errorOffset, errorOffset + 1);
  }

  /**
   * Converts a zero-based column to an offset within the line, never past endOffset. With tabSize
   * 1 or less it is plain addition: for a line at 100..120, column 5 gives 105, column 30 is
   * capped at 120, and a negative column gives 100.
   */
  private static int calcErrorStartOffsetInDocument(@NotNull Document document,
                                                    int startOffset,
                                                    int endOffset,
                                                    int errorColumn,
                                                    int tabSize) {
    if (tabSize <= 1) {
      return errorColumn < 0 ? startOffset : ((startOffset + errorColumn) > endOffset ? endOffset : startOffset + errorColumn);
    }
    // a tab character counts as tabSize columns
    CharSequence text = document.getCharsSequence();
    int currentColumn = 0;
    int currentOffset = startOffset;
    // Each character moves one offset, but a tab moves tabSize columns. For text "\tab" at offset
    // 100 with tabSize 4 and column 5, the tab reaches column 4 at 101 and 'a' reaches 5 at 102,
    // so 102 is returned. A column that falls inside a tab's span, such as 2, lands just after the
    // tab at 101.
    while (currentOffset < endOffset && currentColumn < errorColumn) {
      if (text.charAt(currentOffset) == '\t') {
        currentColumn += tabSize;
      }
      else {
        currentColumn++;
      }
      currentOffset++;
    }
    return currentOffset;
  }

  /**
   * Returns this for chaining, like setTabSize.
   */
  public JSLinterAnnotationsBuilder<T> setHighlightingGranularity(@NotNull JSLinterWithInspectionExternalAnnotator.HighlightingGranularity highlightingGranularity) {
    myHighlightingGranularity = highlightingGranularity;
    return this;
  }
}
