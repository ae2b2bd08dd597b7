package com.intellij.lang.javascript.psi.util;

/**
 * Handles the scopes of declarations in trees read from stubs; one instance serves every dialect
 * that brings no handler of its own.
 */
public class JSStubBasedScopeHandler {
  public static final JSStubBasedScopeHandler INSTANCE = new JSStubBasedScopeHandler();
}
