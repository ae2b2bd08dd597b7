// Stand-in for the host: a file of the virtual file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFile implements com.intellij.openapi.util.UserDataHolderEx {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract @NotNull String getName();

  public abstract @NotNull String getPath();

  public VirtualFile getParent() {
    return null;
  }

  public VirtualFile[] getChildren() {
    return EMPTY_ARRAY;
  }

  public boolean isDirectory() {
    return false;
  }

  /** Whether the file has the property (no file here is a symbolic link). */
  public boolean is(@org.jetbrains.annotations.NotNull VFileProperty property) {
    return false;
  }

  public boolean isValid() {
    return true;
  }

  public long getTimeStamp() {
    return 0;
  }

  public long getModificationStamp() {
    return getTimeStamp();
  }

  public long getModificationCount() {
    return getTimeStamp();
  }

  /** The size of the content in bytes. */
  public long getLength() {
    return 0;
  }

  public @NotNull String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public @Nullable String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public @NotNull CharSequence getNameSequence() {
    return getName();
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  public @Nullable VirtualFile findFileByRelativePath(@NotNull String relativePath) {
    VirtualFile file = this;
    for (String segment : relativePath.split("/")) {
      if (segment.isEmpty() || segment.equals(".")) continue;
      file = segment.equals("..") ? file.getParent() : file.findChild(segment);
      if (file == null) return null;
    }
    return file;
  }

  public @NotNull String getUrl() {
    return "file://" + getPath();
  }

  public @Nullable com.intellij.openapi.fileTypes.FileType getFileType() {
    return null;
  }

  @Override
  public String toString() {
    return getPath();
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  /** Refreshes, then runs postRunnable (at once here: the stand-in has nothing to reload). */
  public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {
    refresh(asynchronous, recursive);
    if (postRunnable != null) postRunnable.run();
  }

  public @Nullable String getCanonicalPath() {
    return getPath();
  }

  /** The file a symbolic link points at; a file that is no link (none are, here) is its own. */
  public @Nullable VirtualFile getCanonicalFile() {
    return this;
  }

  public @NotNull java.nio.charset.Charset getCharset() {
    return myCharset != null ? myCharset : java.nio.charset.StandardCharsets.UTF_8;
  }

  public @NotNull String getPresentableUrl() {
    return getPath();
  }

  public static final String PROP_NAME = "name";

  private java.nio.charset.Charset myCharset;

  public boolean isCharsetSet() {
    return myCharset != null;
  }

  public void setCharset(@Nullable java.nio.charset.Charset charset) {
    myCharset = charset;
  }

  public @NotNull String getPresentableName() {
    return getName();
  }

  /** Whether the file lies in the local disk's file system; this host's files lie in none. */
  public boolean isInLocalFileSystem() {
    return false;
  }

  /** The file system the file belongs to; this host's files name none. */
  public VirtualFileSystem getFileSystem() {
    return null;
  }

  /** The child of this name, made when missing (no virtual file system here: fails). */
  public @NotNull VirtualFile findOrCreateChildData(Object requestor, @NotNull String name) throws java.io.IOException {
    throw new java.io.IOException("No virtual file system here: cannot create " + name);
  }

  /** A new child file of this name (no virtual file system here: fails). */
  public @NotNull VirtualFile createChildData(Object requestor, @NotNull String name) throws java.io.IOException {
    throw new java.io.IOException("No virtual file system here: cannot create " + name);
  }

  public void delete(Object requestor) throws java.io.IOException {
  }

  public boolean exists() {
    return isValid();
  }

  /** The bytes of the file at this path. */
  public byte @NotNull [] contentsToByteArray() throws java.io.IOException {
    return java.nio.file.Files.readAllBytes(java.nio.file.Path.of(getPath()));
  }

  /** A stream over the bytes of the file. */
  public @NotNull java.io.InputStream getInputStream() throws java.io.IOException {
    return new java.io.ByteArrayInputStream(contentsToByteArray());
  }
}
