// Stand-in for the host: a kind of library, known by its id.
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.NotNull;

public class LibraryKind {
  private final String myKindId;

  public LibraryKind(@NotNull String kindId) {
    myKindId = kindId;
  }

  public @NotNull String getKindId() {
    return myKindId;
  }

  @Override
  public String toString() {
    return "LibraryKind:" + myKindId;
  }
}
