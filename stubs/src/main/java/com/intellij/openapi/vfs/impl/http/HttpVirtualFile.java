// Stand-in for the host: a file opened from a URL.
package com.intellij.openapi.vfs.impl.http;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public abstract class HttpVirtualFile extends VirtualFile {
  public abstract @Nullable RemoteFileInfo getFileInfo();
}
