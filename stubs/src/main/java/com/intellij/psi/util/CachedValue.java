// Stand-in for the host: a value computed on demand and kept until its dependencies change.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();

  /** The stand-ins keep no value, so none is ever up to date. */
  default boolean hasUpToDateValue() {
    return false;
  }
}
