/*
 * Decides whether a file belongs to a TypeScript config that names its files explicitly. A file is
 * accepted when it is one of the config's listed files or lies under the type roots or selected
 * types directories, and equality also compares that list.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptConfigFilesInclude extends TypeScriptConfigIncludeBase {
  @NotNull
  private final Collection<VirtualFile> myFiles;

  public TypeScriptConfigFilesInclude(@NotNull TypeScriptConfig config) {
    super(config);
    myFiles = config.getFileList();
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    return isFromFilesList(file) || isIncludeTypesFile(file);
  }

  public boolean isFromFilesList(@NotNull final VirtualFile file) {
    // Exact membership only; a listed directory does not admit its children here, unlike
    // containsFile in the base class.
    return myFiles.contains(file);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    TypeScriptConfigFilesInclude checker = (TypeScriptConfigFilesInclude)o;

    if (!myFiles.equals(checker.myFiles)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + myFiles.hashCode();
    return result;
  }
}
