package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript project reached through a linked package folder: the project's own folder (import root), the folder
 * that links to it, the folder its sources sit in (root dir), the folder it compiles into (out dir) and the package
 * name imports use. Its compiled files map back to their sources.
 */
public final class TypeScriptSymlinkLinkedProject {
  private static final String[] SOURCE_EXTENSIONS = {".ts", ".tsx"};
  private static final String[] OUTPUT_EXTENSIONS = {".d.ts", ".js", ".jsx"};

  @NotNull private final VirtualFile myImportRoot;
  @NotNull private final VirtualFile myLinkedPackage;
  @NotNull private final VirtualFile myRootDir;
  @NotNull private final VirtualFile myOutDir;
  @NotNull private final String myPackageName;

  public TypeScriptSymlinkLinkedProject(@NotNull VirtualFile importRoot,
                                        @NotNull VirtualFile linkedPackage,
                                        @NotNull VirtualFile rootDir,
                                        @NotNull VirtualFile outDir,
                                        @NotNull String packageName) {
    myImportRoot = importRoot;
    myLinkedPackage = linkedPackage;
    myRootDir = rootDir;
    myOutDir = outDir;
    myPackageName = packageName;
  }

  /**
   * The source of a compiled file under the linked package: the file at the same place below the root dir as the
   * compiled one below the out dir, with a ".ts" or ".tsx" extension for a ".d.ts" or JavaScript output; null when
   * the file is not below the out dir or has no source.
   */
  @Nullable
  public VirtualFile getSourceFileByLinkedFile(@NotNull VirtualFile linkedFile) {
    String inPackage = VfsUtilCore.getRelativePath(linkedFile, myLinkedPackage, '/');
    String outDir = myOutDir.equals(myImportRoot) ? "" : VfsUtilCore.getRelativePath(myOutDir, myImportRoot, '/');
    if (inPackage == null || outDir == null) return null;
    String inOutDir;
    if (outDir.isEmpty()) {
      inOutDir = inPackage;
    }
    else if (inPackage.startsWith(outDir + "/")) {
      inOutDir = inPackage.substring(outDir.length() + 1);
    }
    else {
      return null;
    }
    for (String outputExtension : OUTPUT_EXTENSIONS) {
      if (!inOutDir.endsWith(outputExtension)) continue;
      String withoutExtension = inOutDir.substring(0, inOutDir.length() - outputExtension.length());
      for (String sourceExtension : SOURCE_EXTENSIONS) {
        VirtualFile source = myRootDir.findFileByRelativePath(withoutExtension + sourceExtension);
        if (source != null) return source;
      }
      break;
    }
    return myRootDir.findFileByRelativePath(inOutDir);
  }

  @NotNull
  public String getPackageName() {
    return myPackageName;
  }
}
