// Stand-in for the host: builds one annotation of an annotator, created by create().
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fluent builder an annotator fills before create(); its default setters here ignore
 * their argument and return the builder, while the IntelliJ Platform's builder records each
 * setting on the annotation.
 */
public interface AnnotationBuilder {
  @NotNull AnnotationBuilder range(@NotNull TextRange range);

  @NotNull AnnotationBuilder range(@NotNull PsiElement element);

  @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey enforcedAttributes);

  @NotNull AnnotationBuilder withFix(@NotNull IntentionAction fix);

  @NotNull FixBuilder newLocalQuickFix(@NotNull LocalQuickFix fix, @NotNull ProblemDescriptor problemDescriptor);

  default @NotNull AnnotationBuilder needsUpdateOnTyping(boolean value) {
    return this;
  }

  default @NotNull AnnotationBuilder tooltip(@NotNull String tooltip) {
    return this;
  }

  default @NotNull AnnotationBuilder enforcedTextAttributes(@NotNull com.intellij.openapi.editor.markup.TextAttributes enforcedAttributes) {
    return this;
  }

  default @NotNull AnnotationBuilder afterEndOfLine() {
    return this;
  }

  default @NotNull AnnotationBuilder problemGroup(@NotNull ProblemGroup problemGroup) {
    return this;
  }

  /** The stand-in host keeps no fixes: the fix builder only leads back here. */
  default @NotNull FixBuilder newFix(@NotNull IntentionAction fix) {
    return () -> this;
  }

  void create();

  interface FixBuilder {
    @NotNull AnnotationBuilder registerFix();

    default @NotNull FixBuilder key(@NotNull com.intellij.codeInsight.daemon.HighlightDisplayKey key) {
      return this;
    }
  }
}
