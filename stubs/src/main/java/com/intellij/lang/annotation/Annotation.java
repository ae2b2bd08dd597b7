// Stand-in for the host: an annotation an annotator made.
package com.intellij.lang.annotation;

/**
 * Every setter here has an empty body and keeps nothing, unlike the IntelliJ Platform's
 * Annotation, which stores each value for the highlight it shows.
 */
public class Annotation {
  public void setEnforcedTextAttributes(@org.jetbrains.annotations.Nullable com.intellij.openapi.editor.markup.TextAttributes enforcedAttributes) {
  }

  public void setTextAttributes(com.intellij.openapi.editor.colors.TextAttributesKey enforcedAttributes) {
  }

  public void setNeedsUpdateOnTyping(boolean b) {
  }

  public void setTooltip(@org.jetbrains.annotations.Nullable String tooltip) {
  }

  public void setHighlightType(@org.jetbrains.annotations.NotNull com.intellij.codeInspection.ProblemHighlightType type) {
  }

  public void setProblemGroup(@org.jetbrains.annotations.Nullable ProblemGroup problemGroup) {
  }

  public void registerFix(@org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction fix,
                          @org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange range,
                          @org.jetbrains.annotations.Nullable com.intellij.codeInsight.daemon.HighlightDisplayKey key) {
  }

  public void registerFix(@org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction fix) {
  }

  /** Whether the annotation is shown after the end of its line. */
  public void setAfterEndOfLine(boolean afterEndOfLine) {
  }

  public void setFileLevelAnnotation(boolean fileLevelAnnotation) {
  }

  public void setGutterIconRenderer(@org.jetbrains.annotations.Nullable com.intellij.openapi.editor.markup.GutterIconRenderer gutterIconRenderer) {
  }
}
