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
}
