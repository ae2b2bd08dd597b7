// Stand-in for the host: which scripting libraries are associated with a project's files; none here.
package com.intellij.webcore.libraries;

import org.jetbrains.annotations.NotNull;

public class ScriptingLibraryMappings {
  /** Whether the library of that name is associated with the whole project. */
  public boolean isAssociatedWithProject(@NotNull String libraryName) {
    return false;
  }
}
