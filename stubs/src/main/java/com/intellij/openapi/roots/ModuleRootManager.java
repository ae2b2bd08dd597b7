// Stand-in for the host: the content roots of a module: its project's base directory, if the project has one.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleRootManager {
  private final Module myModule;

  private ModuleRootManager(@NotNull Module module) {
    myModule = module;
  }

  public static @NotNull ModuleRootManager getInstance(@NotNull Module module) {
    return new ModuleRootManager(module);
  }

  public VirtualFile @NotNull [] getContentRoots() {
    VirtualFile base = myModule.getProject().getBaseDir();
    return base == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{base};
  }

  public String @NotNull [] getSourceRootUrls(boolean includingTests) {
    return new String[0];
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.projectRoots.Sdk getSdk() {
    return null;
  }

  public @NotNull ModuleFileIndex getFileIndex() {
    return new ModuleFileIndex();
  }

  /** An editable model of the module's roots; edits are dropped here. */
  public @NotNull ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel() {
      @Override
      public VirtualFile[] getContentRoots() {
        return VirtualFile.EMPTY_ARRAY;
      }

      @Override
      public void addContentEntry(VirtualFile root) {
      }
    };
  }

  public VirtualFile @NotNull [] getExcludeRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public VirtualFile @NotNull [] getSourceRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }
}
