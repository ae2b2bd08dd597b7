// Stand-in for the host: patterns that combine other patterns.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardPatterns {
  /** Matches what any of the patterns matches. */
  @SafeVarargs
  public static @NotNull <E> ElementPattern<E> or(@NotNull ElementPattern<? extends E>... patterns) {
    return new ElementPattern<E>() {
      @Override
      public boolean accepts(@Nullable Object o) {
        return accepts(o, new ProcessingContext());
      }

      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        for (ElementPattern<? extends E> pattern : patterns) {
          if (pattern.accepts(o, context)) return true;
        }
        return false;
      }
    };
  }
}
