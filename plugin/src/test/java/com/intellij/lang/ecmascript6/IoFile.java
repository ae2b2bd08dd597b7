/*
 * A VirtualFile over a java.io.File that reads name, children and contents from disk on each call.
 * It is equal to any other IoFile wrapping an equal File, so resolver results compare with paths
 * built in the tests.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The import tests' virtual file over a real file or folder, equal to another over the same path. */
final class IoFile extends VirtualFile {
  private final File myFile;

  IoFile(File file) { myFile = file; }

  @Override public String getName() { return myFile.getName(); }
  /**
   * Forward slashes on every system, so callers can compare and split paths the same way.
   */
  @Override public String getPath() { return myFile.getPath().replace(File.separatorChar, '/'); }
  @Override public boolean isDirectory() { return myFile.isDirectory(); }
  @Override public boolean isValid() { return myFile.exists(); }
  @Override public VirtualFile getParent() { File parent = myFile.getParentFile(); return parent == null ? null : new IoFile(parent); }

  @Override
  public VirtualFile[] getChildren() {
    File[] files = myFile.listFiles();
    // listFiles gives null for a plain file or an unreadable folder; that becomes no children.
    if (files == null) return EMPTY_ARRAY;
    VirtualFile[] children = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++) children[i] = new IoFile(files[i]);
    return children;
  }

  @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(myFile.toPath()); }
  /**
   * Equality and hashCode both follow the wrapped File, so IoFile works as a set element and map
   * key.
   */
  @Override public boolean equals(Object o) { return o instanceof IoFile && ((IoFile)o).myFile.equals(myFile); }
  @Override public int hashCode() { return myFile.hashCode(); }
}
