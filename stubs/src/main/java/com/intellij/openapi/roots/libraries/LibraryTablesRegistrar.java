// Stand-in for the host: the library tables of the application and of projects; they are empty here.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class LibraryTablesRegistrar {
  public static final String APPLICATION_LEVEL = "application";
  public static final String PROJECT_LEVEL = "project";
  private static final LibraryTablesRegistrar ourInstance = new LibraryTablesRegistrar();

  public static @NotNull LibraryTablesRegistrar getInstance() {
    return ourInstance;
  }

  public @NotNull LibraryTable getLibraryTable() {
    return () -> APPLICATION_LEVEL;
  }

  public @NotNull LibraryTable getLibraryTable(@NotNull Project project) {
    return () -> PROJECT_LEVEL;
  }
}
