package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * A linter's external annotator that its inspection also runs in batch mode; the inspection's
 * settings link opens the page this annotator creates.
 */
public abstract class JSLinterWithInspectionExternalAnnotator<C, R> extends ExternalAnnotator<C, R> {
  /** How much of the text an error marks: nothing, its whole line, or the element at its offset. */
  public enum HighlightingGranularity {
    none, line, element
  }

  @NotNull
  protected abstract UntypedJSLinterConfigurable createSettingsConfigurable(@NotNull Project project);
}
