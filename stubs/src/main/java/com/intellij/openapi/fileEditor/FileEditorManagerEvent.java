// Stand-in for the host: the selected editor tab changed from one file to another.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileEditorManagerEvent {
  private final FileEditorManager myManager;
  private final VirtualFile myOldFile;
  private final VirtualFile myNewFile;

  public FileEditorManagerEvent(@NotNull FileEditorManager manager, @Nullable VirtualFile oldFile, @Nullable VirtualFile newFile) {
    myManager = manager;
    myOldFile = oldFile;
    myNewFile = newFile;
  }

  /** The file now selected; null when no tab is left. */
  public @Nullable VirtualFile getNewFile() {
    return myNewFile;
  }
}
