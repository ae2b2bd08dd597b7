// Stand-in for the host: a file that lives in memory only.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private VirtualFile myOriginalFile;

  public LightVirtualFile(@NotNull String name) {
    myName = name;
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
