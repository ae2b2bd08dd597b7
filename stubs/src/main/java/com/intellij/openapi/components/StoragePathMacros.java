// Stand-in for the host: the macros that name the files a component's state is stored in.
package com.intellij.openapi.components;

public final class StoragePathMacros {
  public static final String CACHE_FILE = "$CACHE_FILE$";
  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";

  private StoragePathMacros() {
  }
}
