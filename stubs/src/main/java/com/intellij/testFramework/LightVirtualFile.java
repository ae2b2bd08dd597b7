// Stand-in for the host: a file that lives in memory only (its bytes are those of its text).
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private VirtualFile myOriginalFile;
  private com.intellij.openapi.fileTypes.FileType myFileType;
  private CharSequence myContent = "";

  public LightVirtualFile(@NotNull String name) {
    myName = name;
  }

  public LightVirtualFile(@NotNull String name, @org.jetbrains.annotations.Nullable com.intellij.openapi.fileTypes.FileType fileType,
                          @NotNull CharSequence text) {
    myName = name;
    myFileType = fileType;
    myContent = text;
  }

  public @NotNull CharSequence getContent() {
    return myContent;
  }

  /** The bytes of its text, in the file's charset. */
  @Override
  public byte @NotNull [] contentsToByteArray() {
    return myContent.toString().getBytes(getCharset());
  }

  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.fileTypes.FileType getFileType() {
    return myFileType;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getPath() {
    return "/" + myName;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }
}
