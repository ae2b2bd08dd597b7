// Stand-in for the host: a kind of library whose properties are saved with it.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import org.jetbrains.annotations.NotNull;

public abstract class PersistentLibraryKind<P> extends LibraryKind {
  public PersistentLibraryKind(@NotNull String kindId) {
    super(kindId);
  }

  public abstract @NotNull P createDefaultProperties();

  public OrderRootType @NotNull [] getAdditionalRootTypes() {
    return new OrderRootType[0];
  }
}
