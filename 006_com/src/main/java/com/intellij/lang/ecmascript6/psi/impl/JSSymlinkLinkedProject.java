package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project that another one uses through a symlink in its node_modules: the import root (the linked project's own
 * folder), the package folder in node_modules that links to it, and the package name imports use.
 */
public final class JSSymlinkLinkedProject {
  @NotNull private final VirtualFile myImportRoot;
  @NotNull private final VirtualFile myLinkedPackage;
  @NotNull private final String myPackageName;

  public JSSymlinkLinkedProject(@NotNull VirtualFile importRoot, @NotNull VirtualFile linkedPackage, @NotNull String packageName) {
    myImportRoot = importRoot;
    myLinkedPackage = linkedPackage;
    myPackageName = packageName;
  }

  @NotNull
  public VirtualFile getImportRoot() {
    return myImportRoot;
  }

  @NotNull
  public VirtualFile getLinkedPackage() {
    return myLinkedPackage;
  }

  @NotNull
  public String getPackageName() {
    return myPackageName;
  }

  /** The file of the import root at the same place as the file under the linked package; null when it is not under it. */
  @Nullable
  public VirtualFile getSourceFileByLinkedFile(@NotNull VirtualFile linkedFile) {
    if (linkedFile.equals(myLinkedPackage)) return myImportRoot;
    String relativePath = VfsUtilCore.getRelativePath(linkedFile, myLinkedPackage, '/');
    return relativePath == null ? null : myImportRoot.findFileByRelativePath(relativePath);
  }

  /** The module name of a file or folder of the import root through the package: "pkg" for the root, "pkg/lib/a.js" below it. */
  @Nullable
  public String getLinkedPath(@NotNull VirtualFile file) {
    if (file.equals(myImportRoot)) return myPackageName;
    String relativePath = VfsUtilCore.getRelativePath(file, myImportRoot, '/');
    return relativePath == null ? null : myPackageName + "/" + relativePath;
  }
}
