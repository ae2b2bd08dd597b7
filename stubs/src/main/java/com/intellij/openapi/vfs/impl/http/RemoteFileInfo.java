// Stand-in for the host: the download of a remote file.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteFileInfo {
  public @NotNull RemoteFileState getState() {
    return RemoteFileState.DOWNLOADING_NOT_STARTED;
  }

  /** The downloaded copy, once there is one. */
  public @Nullable VirtualFile getLocalFile() {
    return null;
  }
}
