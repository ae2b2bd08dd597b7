package com.intellij.lang.javascript.modules.imports;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What an import takes from a module: the name the module exports, the local name it gets, and how it is taken. */
public interface JSImportedElementDescriptor {
  /** The name the module exports the element under; null where only the local name is known. */
  @Nullable
  String getExportedName();

  /** The local name the import binds; null where it keeps the exported name. */
  @Nullable
  String getImportedName();

  @NotNull
  JSImportExportType getImportType();

  /** The name the element is known by at the place: the imported name, else the exported one. */
  default @Nullable String getEffectiveName() {
    String importedName = getImportedName();
    return importedName != null ? importedName : getExportedName();
  }
}
