// Stand-in for the host: builds the text content of a PSI element for the grammar checker (the text itself is not kept here).
package com.intellij.grazie.text;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class TextContentBuilder {
  public static final TextContentBuilder FromPsi = new TextContentBuilder();

  /** Leaves out the elements that meet the condition. */
  public @NotNull TextContentBuilder excluding(@NotNull Predicate<? super PsiElement> condition) {
    return this;
  }

  /** Marks the elements that meet the condition as unknown content. */
  public @NotNull TextContentBuilder withUnknown(@NotNull Predicate<? super PsiElement> condition) {
    return this;
  }

  /** Drops these characters at the start of each line. */
  public @NotNull TextContentBuilder removingIndents(@NotNull String indentChars) {
    return this;
  }

  /** Drops these characters at the end of each line. */
  public @NotNull TextContentBuilder removingLineSuffixes(@NotNull String suffixChars) {
    return this;
  }

  /** The content of the element in the domain. */
  public @Nullable TextContent build(@NotNull PsiElement root, @NotNull TextContent.TextDomain domain) {
    return () -> domain;
  }
}
