// Stand-in for the host: the completion item of old; here only its tail rule.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import org.jetbrains.annotations.Nullable;

public final class LookupItem {
  private LookupItem() {
  }

  /** The tail that the typed completion character stands for: none for Enter and Tab, a comma for ','. */
  public static @Nullable TailType getDefaultTailType(char completionChar) {
    switch (completionChar) {
      case ',':
        return CommaTailType.INSTANCE;
      case '.':
        return TailType.DOT;
      default:
        return null;
    }
  }
}
