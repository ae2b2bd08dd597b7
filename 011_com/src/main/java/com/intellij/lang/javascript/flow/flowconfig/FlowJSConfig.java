package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** A .flowconfig of the project: Flow runs for the directory that holds it. */
public class FlowJSConfig {
  @NotNull private final VirtualFile myConfigDirectory;

  public FlowJSConfig(@NotNull VirtualFile configDirectory) {
    myConfigDirectory = configDirectory;
  }

  @NotNull
  public VirtualFile getConfigDirectory() {
    return myConfigDirectory;
  }
}
