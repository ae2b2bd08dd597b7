// Stand-in for the host: a persistent attribute of virtual files (kept in memory for the run in this host).
package com.intellij.openapi.vfs.newvfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileAttribute {
  /** The bytes written, by attribute id and file. */
  private static final Map<String, Map<VirtualFile, byte[]>> ourValues = new ConcurrentHashMap<>();
  private final String myId;

  public FileAttribute(@NotNull String id, int version, boolean fixedSize) {
    myId = id;
  }

  public FileAttribute(@NotNull String id) {
    this(id, 0, false);
  }

  /** What was last written for the file (null when nothing was). */
  public @Nullable DataInputStream readAttribute(@NotNull VirtualFile file) throws IOException {
    byte[] bytes = ourValues.getOrDefault(myId, Map.of()).get(file);
    return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
  }

  /** A stream whose bytes become the file's value when it is closed. */
  public @NotNull DataOutputStream writeAttribute(@NotNull VirtualFile file) {
    return new DataOutputStream(new ByteArrayOutputStream() {
      @Override
      public void close() {
        ourValues.computeIfAbsent(myId, id -> new ConcurrentHashMap<>()).put(file, toByteArray());
      }
    });
  }
}
