// Stand-in for the host: a conversion that may throw.
package com.intellij.util;


public interface ThrowableConvertor<T, U, E extends Throwable> {
  U convert(T t) throws E;
}
