// Stand-in for the host: the scripting library models behind the entries of a library table.
package com.intellij.webcore.libraries;

import com.intellij.openapi.roots.libraries.Library;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptingLibraryTable {
  /** The scripting model of that table library: none kept here. */
  public @Nullable ScriptingLibraryModel getModel(@NotNull Library library) {
    return null;
  }
}
