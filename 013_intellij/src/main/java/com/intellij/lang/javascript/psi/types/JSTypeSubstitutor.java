package com.intellij.lang.javascript.psi.types;

/**
 * Maps generic parameters to the types given for them.
 */
public class JSTypeSubstitutor {
  /**
   * Identifies one generic parameter.
   */
  public interface JSTypeGenericId {
  }
}
