// Stand-in for the host: splits text into words, a word being a longest run of code points the given test accepts.
package com.intellij.psi.impl.cache.impl.id;

import java.util.function.IntPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands the processor each longest run of accepted code points in the range; this stub ignores
 * mayHaveEscapes, which the platform uses to step over backslash escapes.
 */
public final class IdTableBuilding {
  private IdTableBuilding() {
  }

  public interface ScanWordProcessor {
    void run(@NotNull CharSequence chars, char @Nullable [] charsArray, int start, int end);
  }

  public static void scanWords(@NotNull ScanWordProcessor processor, @NotNull CharSequence chars, char @Nullable [] charArray,
                               int startOffset, int endOffset, boolean mayHaveEscapes, @NotNull IntPredicate isWordCodePoint) {
    int index = startOffset;
    while (index < endOffset) {
      while (index < endOffset && !isWordCodePoint.test(Character.codePointAt(chars, index))) index += Character.charCount(Character.codePointAt(chars, index));
      int start = index;
      while (index < endOffset && isWordCodePoint.test(Character.codePointAt(chars, index))) index += Character.charCount(Character.codePointAt(chars, index));
      if (index > start) processor.run(chars, charArray, start, index);
    }
  }
}
