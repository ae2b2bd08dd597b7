package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a file can be required: the module it belongs to (its source root, e.g. a package directory under node_modules),
 * the file itself, the module's main files and the kind of module.
 */
public class ForRequireModuleInfo {
  private final VirtualFile myModuleSourceRoot;
  private final VirtualFile myModuleFile;
  private final NodeModuleSearchUtil.ModuleMainFiles myMainFile;
  private final ModuleType myType;

  public ForRequireModuleInfo(@Nullable VirtualFile moduleSourceRoot,
                              @NotNull VirtualFile moduleFile,
                              @Nullable NodeModuleSearchUtil.ModuleMainFiles mainFile,
                              @NotNull ModuleType type) {
    myModuleSourceRoot = moduleSourceRoot;
    myModuleFile = moduleFile;
    myMainFile = mainFile;
    myType = type;
  }

  @Nullable
  public VirtualFile getModuleSourceRoot() {
    return myModuleSourceRoot;
  }

  @NotNull
  public VirtualFile getModuleFile() {
    return myModuleFile;
  }

  @Nullable
  public NodeModuleSearchUtil.ModuleMainFiles getMainFile() {
    return myMainFile;
  }

  @NotNull
  public ModuleType getType() {
    return myType;
  }

  /** Whether the file is one of the module's main files, so the module can be required by its name alone. */
  public boolean isMainFile() {
    return myMainFile != null && myMainFile.getFiles().contains(myModuleFile);
  }
}
