// Stand-in for the host: a bag of values shared while a pattern or provider runs.
package com.intellij.util;

import java.util.HashMap;
import java.util.Map;

public class ProcessingContext {
  private final Map<Object, Object> myMap = new HashMap<>();

  public Object get(Object key) {
    return myMap.get(key);
  }

  public void put(Object key, Object value) {
    myMap.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(com.intellij.openapi.util.@org.jetbrains.annotations.NotNull Key<T> key) {
    return (T)myMap.get(key);
  }

  public <T> void put(com.intellij.openapi.util.@org.jetbrains.annotations.NotNull Key<T> key, T value) {
    myMap.put(key, value);
  }
}
