package com.intellij.lang.typescript.compiler.ui;

import org.jetbrains.annotations.NotNull;

/**
 * A switch of a TypeScript language service that the user turns on or off in the service options:
 * its title there and whether the service is used by default.
 */
public interface TypeScriptServerServiceSettings {
  @NotNull
  String getTitle();

  boolean isUseService();
}
