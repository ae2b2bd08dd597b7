package com.intellij.lang.javascript.psi.util;

/**
 * Dialect-specific helpers over the JavaScript tree; one instance serves every dialect that brings
 * no helper of its own.
 */
public class JSPsiHelper {
  public static final JSPsiHelper INSTANCE = new JSPsiHelper();
}
