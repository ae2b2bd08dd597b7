// Stand-in for the host: a persistent attribute of virtual files (not stored in this host).
package com.intellij.openapi.vfs.newvfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileAttribute {
  private final String myId;

  public FileAttribute(@NotNull String id, int version, boolean fixedSize) {
    myId = id;
  }

  public FileAttribute(@NotNull String id) {
    this(id, 0, false);
  }

  public @Nullable DataInputStream readAttribute(@NotNull VirtualFile file) throws IOException {
    return null;
  }

  public @NotNull DataOutputStream writeAttribute(@NotNull VirtualFile file) {
    return new DataOutputStream(new ByteArrayOutputStream());
  }
}
