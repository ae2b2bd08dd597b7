// Stand-in for the host: the diagram engine's virtual file system, whose files are open diagrams.
package com.intellij.uml;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class UmlVirtualFileSystem {
  public abstract static class UmlVirtualFile extends VirtualFile {
    public abstract @NotNull String getPresentableName();
  }
}
