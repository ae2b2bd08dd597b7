// Stand-in for the host: a computation returning a value.
package com.intellij.openapi.util;

public interface Computable<T> extends ThrowableComputable<T, RuntimeException> {
  T compute();
}
