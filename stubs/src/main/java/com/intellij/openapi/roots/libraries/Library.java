// Stand-in for the host: a library.
package com.intellij.openapi.roots.libraries;

public interface Library {

  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }

  default @org.jetbrains.annotations.NotNull LibraryTable getTable() {
    return () -> LibraryTablesRegistrar.PROJECT_LEVEL;
  }
}
