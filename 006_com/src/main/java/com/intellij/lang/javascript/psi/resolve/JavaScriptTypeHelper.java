package com.intellij.lang.javascript.psi.resolve;

/**
 * The type helper of plain JavaScript.
 */
public class JavaScriptTypeHelper extends JSTypeHelper {
  private static final JavaScriptTypeHelper INSTANCE = new JavaScriptTypeHelper();

  public static JavaScriptTypeHelper getInstance() {
    return INSTANCE;
  }
}
