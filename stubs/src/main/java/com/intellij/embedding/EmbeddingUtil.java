// Stand-in for the host: helpers for languages embedded in templates.
package com.intellij.embedding;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public final class EmbeddingUtil {
  private EmbeddingUtil() {
  }

  /** The indent of the line an embedded block starts on (none here). */
  public static int calcBaseIndent(@NotNull ASTNode node) {
    return 0;
  }
}
