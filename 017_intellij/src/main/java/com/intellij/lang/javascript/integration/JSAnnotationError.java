package com.intellij.lang.javascript.integration;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error or warning that an external tool or language service reports for a place in a file.
 */
public interface JSAnnotationError {
  String ERROR_CATEGORY = "error";
  String WARNING_CATEGORY = "warning";

  int getLine();

  int getColumn();

  @NotNull String getDescription();

  @Nullable String getAbsoluteFilePath();

  @NotNull String getCategory();

  default @Nullable String getTooltipText() {
    return null;
  }

  /** Null leaves the highlight type to the severity. */
  default @Nullable ProblemHighlightType getHighlightType() {
    return null;
  }

  /** The category names the severity: "error", "warning", and anything else is a weak warning. */
  default @NotNull HighlightSeverity getSeverity() {
    String category = getCategory();
    if (ERROR_CATEGORY.equalsIgnoreCase(category)) return HighlightSeverity.ERROR;
    if (WARNING_CATEGORY.equalsIgnoreCase(category)) return HighlightSeverity.WARNING;
    return HighlightSeverity.WEAK_WARNING;
  }
}
