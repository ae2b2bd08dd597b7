// Stand-in for the host: receives an annotator's messages.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  /** Whether the holder collects for an inspection's batch run rather than for an editor; none is batch here. */
  default boolean isBatchMode() {
    return false;
  }

  /** The pass this holder collects for; the stand-in host runs none of its own. */
  default @NotNull AnnotationSession getCurrentAnnotationSession() {
    throw new UnsupportedOperationException("no annotation session in the stand-in host");
  }

  default Annotation createErrorAnnotation(@NotNull PsiElement element, String message) {
    return null;
  }

  default Annotation createWarningAnnotation(@NotNull PsiElement element, String message) {
    return null;
  }

  default Annotation createInfoAnnotation(@NotNull PsiElement element, String message) {
    return new Annotation();
  }

  default Annotation createInfoAnnotation(@NotNull com.intellij.lang.ASTNode node, String message) {
    return new Annotation();
  }

  default Annotation createErrorAnnotation(@NotNull com.intellij.openapi.util.TextRange range, String message) {
    return new Annotation();
  }

  default Annotation createWarningAnnotation(@NotNull com.intellij.openapi.util.TextRange range, String message) {
    return new Annotation();
  }

  default Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull com.intellij.openapi.util.TextRange range, String message) {
    return new Annotation();
  }

  /** Starts an annotation; the stand-in host keeps none, so the builder drops it. */
  default @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message) {
    return newSilentAnnotation(severity);
  }

  default @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity) {
    return new AnnotationBuilder() {
      @Override
      public @NotNull AnnotationBuilder range(@NotNull com.intellij.openapi.util.TextRange range) {
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder range(@NotNull PsiElement element) {
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder textAttributes(@NotNull com.intellij.openapi.editor.colors.TextAttributesKey enforcedAttributes) {
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder withFix(@NotNull com.intellij.codeInsight.intention.IntentionAction fix) {
        return this;
      }

      @Override
      public @NotNull FixBuilder newLocalQuickFix(@NotNull com.intellij.codeInspection.LocalQuickFix fix,
                                                  @NotNull com.intellij.codeInspection.ProblemDescriptor problemDescriptor) {
        return () -> this;
      }

      @Override
      public void create() {
      }
    };
  }
}
