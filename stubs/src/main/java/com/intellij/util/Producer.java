// Stand-in for the host: something that hands out a value each time it is asked.
package com.intellij.util;

public interface Producer<T> {
  T produce();
}
