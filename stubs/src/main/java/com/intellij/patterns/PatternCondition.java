// Stand-in for the host: a named condition of a pattern.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public abstract class PatternCondition<T> {
  private final String myDebugMethodName;

  public PatternCondition(String debugMethodName) {
    myDebugMethodName = debugMethodName;
  }

  public abstract boolean accepts(@NotNull T t, ProcessingContext context);

  @Override
  public String toString() {
    return myDebugMethodName;
  }
}
