// Stand-in for the host: state handed through declaration processing.
package com.intellij.psi;

public class ResolveState {
  private static final ResolveState ourInitial = new ResolveState(java.util.Collections.emptyMap());

  private final java.util.Map<Object, Object> myValues;

  private ResolveState(java.util.Map<Object, Object> values) {
    myValues = values;
  }

  public static ResolveState initial() {
    return ourInitial;
  }

  /** A state with the value added under the key. */
  public <T> ResolveState put(com.intellij.openapi.util.Key<T> key, T value) {
    java.util.Map<Object, Object> values = new java.util.HashMap<>(myValues);
    values.put(key, value);
    return new ResolveState(values);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(com.intellij.openapi.util.Key<T> key) {
    return (T)myValues.get(key);
  }
}
