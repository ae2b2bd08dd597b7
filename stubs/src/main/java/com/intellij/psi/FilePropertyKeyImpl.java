// Stand-in for the host: file properties backed by a file attribute; this host stores none.
package com.intellij.psi;

import com.intellij.openapi.vfs.newvfs.FileAttribute;

import org.jetbrains.annotations.NotNull;

public final class FilePropertyKeyImpl {
  private FilePropertyKeyImpl() {
  }

  public static @NotNull FilePropertyKey<String> createPersistentStringKey(@NotNull String name, @NotNull FileAttribute attribute) {
    return file -> null;
  }
}
