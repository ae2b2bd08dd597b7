// Stand-in for the host: common processors.
package com.intellij.util;

public class CommonProcessors {
  public static class FindFirstProcessor<T> implements Processor<T> {
    private T myValue;

    public boolean isFound() {
      return myValue != null;
    }

    public T getFoundValue() {
      return myValue;
    }

    @Override
    public boolean process(T t) {
      myValue = t;
      return false;
    }
  }

  /** A processor that passes every element to the consumer and never stops. */
  public static @org.jetbrains.annotations.NotNull <T> Processor<T> processAll(@org.jetbrains.annotations.NotNull java.util.function.Consumer<? super T> consumer) {
    return t -> {
      consumer.accept(t);
      return true;
    };
  }
}
