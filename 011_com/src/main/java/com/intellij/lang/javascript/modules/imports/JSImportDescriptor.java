package com.intellij.lang.javascript.modules.imports;

import org.jetbrains.annotations.NotNull;

/** What an import statement to be added brings in: a module and the names taken from it. */
public interface JSImportDescriptor extends JSImportedElementDescriptor {
  @NotNull
  JSModuleDescriptor getModuleDescriptor();

  /** The module name the statement writes. */
  default @NotNull String getModuleName() {
    return getModuleDescriptor().getModuleName();
  }

  /** Descriptors of higher priority are offered first among candidates for the same name. */
  int getPriority();
}
