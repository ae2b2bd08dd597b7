// Stand-in for the host: a search that finds nothing.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class EmptyQuery<T> implements Query<T> {
  @Override
  public boolean forEach(@NotNull Processor<? super T> consumer) {
    return true;
  }
}
