/*
 * Holds one diagnostic from a language service as an immutable value: its message, an optional
 * tooltip and file path, a category, and a start and end position. Instances come from the full
 * constructor, or from buildError, which makes an error tied to no file and placed at zero. The
 * getters serve the JSAnnotationRangeError interface. equals, hashCode and toString cover the
 * fields, so equal diagnostics compare and hash alike.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationRangeError;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * One error reported by a language service: its text, an optional HTML tooltip, the file and the
 * range it covers.
 */
public class JSLanguageServiceAnnotationResult implements JSAnnotationRangeError {
  private final @NotNull String myErrorText;
  private final @Nullable String myTooltipText;
  private final @Nullable String myFileAbsolutePath;
  private final @NotNull String myCategory;
  private final int myLine;
  private final int myColumn;
  private final int myEndLine;
  private final int myEndColumn;

  public JSLanguageServiceAnnotationResult(@NotNull String errorText, @Nullable String tooltipText, @Nullable String fileAbsolutePath,
                                           @Nullable String category, int line, int column, int endLine, int endColumn) {
    myErrorText = errorText;
    myTooltipText = tooltipText;
    myFileAbsolutePath = fileAbsolutePath;
    // A null category falls back to ERROR_CATEGORY. This keeps getCategory non-null and lets
    // equals call myCategory.equals without a null check.
    myCategory = category == null ? ERROR_CATEGORY : category;
    myLine = line;
    myColumn = column;
    myEndLine = endLine;
    myEndColumn = endColumn;
  }

  /** An error of the service itself, tied to no file or place. */
  public static @NotNull JSLanguageServiceAnnotationResult buildError(@NotNull String errorText) {
    // All four positions are 0 and the tooltip and path are null, so toString shows the path as
    // null at (0, 0).
    return new JSLanguageServiceAnnotationResult(errorText, null, null, ERROR_CATEGORY, 0, 0, 0, 0);
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getColumn() {
    return myColumn;
  }

  @Override
  public int getEndLine() {
    return myEndLine;
  }

  @Override
  public int getEndColumn() {
    return myEndColumn;
  }

  @Override
  public @NotNull String getDescription() {
    return myErrorText;
  }

  @Override
  public @Nullable String getTooltipText() {
    return myTooltipText;
  }

  @Override
  public @Nullable String getAbsoluteFilePath() {
    return myFileAbsolutePath;
  }

  @Override
  public @NotNull String getCategory() {
    return myCategory;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    JSLanguageServiceAnnotationResult result = (JSLanguageServiceAnnotationResult)o;
    // Tooltip and path may be null, so they are compared through Objects.equals. Text and category
    // are never null and can call equals directly.
    return myLine == result.myLine && myColumn == result.myColumn && myEndLine == result.myEndLine && myEndColumn == result.myEndColumn &&
           myErrorText.equals(result.myErrorText) && Objects.equals(myTooltipText, result.myTooltipText) &&
           Objects.equals(myFileAbsolutePath, result.myFileAbsolutePath) && myCategory.equals(result.myCategory);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myErrorText, myTooltipText, myFileAbsolutePath, myCategory, myLine, myColumn, myEndLine, myEndColumn);
  }

  @Override
  public String toString() {
    // Only the start line and column appear in the text; the end position is left out.
    return myCategory + " " + myFileAbsolutePath + "(" + myLine + ", " + myColumn + "): " + myErrorText;
  }
}
