// Stand-in for the host: a change of a file in the virtual file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileEvent {
  private final Object myRequestor;
  private final VirtualFile myFile;
  private final String myFileName;
  private final VirtualFile myParent;

  public VirtualFileEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull String fileName, @Nullable VirtualFile parent) {
    myRequestor = requestor;
    myFile = file;
    myFileName = fileName;
    myParent = parent;
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }

  public @NotNull String getFileName() {
    return myFileName;
  }

  public @Nullable VirtualFile getParent() {
    return myParent;
  }

  public @Nullable Object getRequestor() {
    return myRequestor;
  }

  /** Made by a save of a document (the requestor is the document manager). */
  public boolean isFromSave() {
    return myRequestor instanceof com.intellij.openapi.fileEditor.FileDocumentManager;
  }

  /** Made by a refresh from disk (no requestor). */
  public boolean isFromRefresh() {
    return myRequestor == null;
  }
}
