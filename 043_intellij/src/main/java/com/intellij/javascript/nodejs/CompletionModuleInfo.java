/*
 * Holds a completion candidate's module name, optional file or directory and ModuleType, and
 * formats its location for display. getPresentablePath converts the path to system separators. For
 * non-global modules with a requesting file, it expresses the path relative to that file's
 * directory.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionModuleInfo {
  private final String myName;
  private final VirtualFile myVirtualFile;
  private final ModuleType myType;

  public CompletionModuleInfo(@NotNull String name, @Nullable VirtualFile fileOrDir, @NotNull ModuleType type) {
    myName = name;
    myVirtualFile = fileOrDir;
    myType = type;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @NotNull
  public ModuleType getType() {
    return myType;
  }

  @Nullable
  public String getAbsolutePath() {
    return myVirtualFile == null ? null : myVirtualFile.getPath();
  }

  @Nullable
  public String getPresentablePath(@Nullable VirtualFile requester) {
    String path = getAbsolutePath();
    if (path == null) {
      return null;
    }
    String systemDependentAbsolutePath = FileUtil.toSystemDependentName(path);
    // GLOBAL_FOLDER modules always show an absolute path. Otherwise, a requester /p/src/a.js and
    // module /p/node_modules/x give a path relative to /p/src. The requester must have a parent
    // directory.
    if (requester != null && myType != ModuleType.GLOBAL_FOLDER) {
      String systemDependentDirPath = FileUtil.toSystemDependentName(requester.getParent().getPath());
      return FileUtil.getRelativePath(systemDependentDirPath, systemDependentAbsolutePath, File.separatorChar);
    }
    return systemDependentAbsolutePath;
  }
}
