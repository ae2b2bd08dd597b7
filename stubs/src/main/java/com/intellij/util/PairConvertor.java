// Stand-in for the host: turns two values into a third.
package com.intellij.util;

public interface PairConvertor<Ti, Tj, T> {
  T convert(Ti ti, Tj tj);
}
