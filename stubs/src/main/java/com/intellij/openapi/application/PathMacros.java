// Stand-in for the host: the user's path variables, and the macro names that are not taken for path variables.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PathMacros {
  private static final PathMacros INSTANCE = new PathMacros();
  private final Set<String> myIgnoredMacros = ConcurrentHashMap.newKeySet();

  public static @NotNull PathMacros getInstance() {
    return INSTANCE;
  }

  public void addIgnoredMacro(@NotNull String name) {
    myIgnoredMacros.add(name);
  }
}
