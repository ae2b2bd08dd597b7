// Stand-in for the host: the base of a language's scripting library manager (the program's manager keeps its libraries itself).
package com.intellij.webcore.libraries;

import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class ScriptingLibraryManager {
  /** The library table of that level. */
  public abstract @NotNull LibraryTable getLibraryTable(@NotNull ScriptingLibraryModel.LibraryLevel level);

  /** The scripting models behind the table's libraries. */
  public @NotNull ScriptingLibraryTable getScriptingLibraryTable() {
    return new ScriptingLibraryTable();
  }

  /** Makes a library of these files at that level. */
  public abstract @NotNull ScriptingLibraryModel createLibrary(@NotNull String name, VirtualFile @NotNull [] sourceFiles,
                                                               VirtualFile @NotNull [] compactFiles, String @NotNull [] docUrls,
                                                               @NotNull ScriptingLibraryModel.LibraryLevel level, boolean isFrameworkLibrary);

  /** The library of that name: none here. */
  public @org.jetbrains.annotations.Nullable ScriptingLibraryModel getLibraryByName(@NotNull String name) {
    return null;
  }

  /** Which libraries are associated with the project's files. */
  public abstract @NotNull ScriptingLibraryMappings getLibraryMappings();

  /** Applies pending library changes. */
  public abstract void commitChanges();
}
