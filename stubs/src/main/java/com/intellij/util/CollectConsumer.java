// Stand-in for the host: a consumer that collects what it gets.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

public class CollectConsumer<T> implements Consumer<T> {
  private final Collection<T> myResult = new ArrayList<>();

  @Override
  public void consume(T t) {
    myResult.add(t);
  }

  public @NotNull Collection<T> getResult() {
    return myResult;
  }
}
