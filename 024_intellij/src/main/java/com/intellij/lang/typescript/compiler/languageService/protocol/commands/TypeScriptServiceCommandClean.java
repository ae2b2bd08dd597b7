package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the TypeScript services to forget what they compiled: for every project, or only for the project of one
 * compiler id (a config path).
 */
public class TypeScriptServiceCommandClean {
  @Nullable private final String myCompilerId;

  /** Cleans every project: the flag names a full clean, so there is no compiler id. */
  public TypeScriptServiceCommandClean(boolean cleanAll) {
    myCompilerId = null;
  }

  public TypeScriptServiceCommandClean(@NotNull String compilerId) {
    myCompilerId = compilerId;
  }

  /** The compiler id of the project to clean; null or empty for every project. */
  @Nullable
  public String getCompilerId() {
    return myCompilerId;
  }
}
