// Stand-in for the host: the virtual file of an injected fragment.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface VirtualFileWindow {
  @NotNull VirtualFile getDelegate();
}
