// Stand-in for the host: a pattern that PSI elements may match.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

public interface ElementPattern<T> {
  boolean accepts(@Nullable Object o);

  default boolean accepts(@Nullable Object o, ProcessingContext context) {
    return accepts(o);
  }
}
