// Stand-in for the host: common processors.
package com.intellij.util;

public class CommonProcessors {
  /** Collects every element it is given and never stops. */
  public static class CollectProcessor<T> implements Processor<T> {
    private final java.util.Collection<T> myCollection;

    public CollectProcessor() {
      this(new java.util.ArrayList<>());
    }

    public CollectProcessor(@org.jetbrains.annotations.NotNull java.util.Collection<T> collection) {
      myCollection = collection;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) myCollection.add(t);
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }

    public @org.jetbrains.annotations.NotNull java.util.Collection<T> getResults() {
      return myCollection;
    }
  }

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
