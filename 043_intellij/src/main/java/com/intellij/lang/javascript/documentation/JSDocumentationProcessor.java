package com.intellij.lang.javascript.documentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the lines and the recognised tags of a documentation comment.
 */
public interface JSDocumentationProcessor {
  /**
   * The documentation tags a comment line can match.
   */
  enum MetaDocType {
    CONSTRUCTOR, CLASS, INTERFACE, MEMBER_OF, NAME, THIS, THROWS, PARAMETER, TYPE, RETURN, IMPLEMENTS, ALIAS
  }

  boolean needsPlainCommentData();

  /** @return false to stop processing */
  boolean onCommentLine(@NotNull String line);

  /** @return false to stop processing */
  boolean onPatternMatch(@NotNull MetaDocType type, @Nullable String name, @Nullable String matchValue,
                         @Nullable String remainingLineContent, @NotNull String line, @NotNull String patternMatched);

  void postProcess();
}
