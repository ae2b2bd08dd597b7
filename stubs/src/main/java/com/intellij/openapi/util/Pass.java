// Stand-in for the host: a callback that is handed one value.
package com.intellij.openapi.util;

public abstract class Pass<T> {
  public abstract void pass(T t);
}
