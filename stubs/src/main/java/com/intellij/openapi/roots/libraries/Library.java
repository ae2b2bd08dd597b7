// Stand-in for the host: a library.
package com.intellij.openapi.roots.libraries;

public interface Library {

  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }

  /** The URLs of the library's roots of a kind: none here. */
  default String @org.jetbrains.annotations.NotNull [] getUrls(@org.jetbrains.annotations.NotNull com.intellij.openapi.roots.OrderRootType rootType) {
    return new String[0];
  }

  /** A model to change the library through; the stand-in libraries have none to give. */
  default @org.jetbrains.annotations.NotNull ModifiableModel getModifiableModel() {
    throw new UnsupportedOperationException("the stand-in libraries cannot be changed");
  }

  /** Changes to a library, applied by commit. */
  interface ModifiableModel {
    String @org.jetbrains.annotations.NotNull [] getUrls(@org.jetbrains.annotations.NotNull com.intellij.openapi.roots.OrderRootType rootType);

    void addRoot(@org.jetbrains.annotations.NotNull String url, @org.jetbrains.annotations.NotNull com.intellij.openapi.roots.OrderRootType rootType);

    boolean removeRoot(@org.jetbrains.annotations.NotNull String url, @org.jetbrains.annotations.NotNull com.intellij.openapi.roots.OrderRootType rootType);

    void commit();
  }

  default @org.jetbrains.annotations.NotNull LibraryTable getTable() {
    return () -> LibraryTablesRegistrar.PROJECT_LEVEL;
  }
}
