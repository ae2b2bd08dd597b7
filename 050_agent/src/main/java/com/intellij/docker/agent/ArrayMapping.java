package com.intellij.docker.agent;

import java.lang.reflect.Array;

/**
 * Maps every element of an array to a new array of the target type, in order; no array maps to none.
 */
public abstract class ArrayMapping<S, T> {
  protected abstract T mapElement(S element);

  @SuppressWarnings("unchecked")
  public T[] map(S[] source, Class<T> targetClass) {
    if (source == null) return null;
    T[] result = (T[])Array.newInstance(targetClass, source.length);
    for (int i = 0; i < source.length; i++) {
      result[i] = mapElement(source[i]);
    }
    return result;
  }
}
