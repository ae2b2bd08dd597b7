package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reference to a file named by an exact path; also resolves a folder the way an npm package is resolved. */
public class JSExactFileReference {
  /**
   * The entry file of the package folder as the search processor resolves it (package.json first, then the index file);
   * null for a plain file or when nothing resolves.
   */
  @Nullable
  public static VirtualFile resolveForNpmPackages(@NotNull VirtualFile pathFile, @NotNull NodeModuleDirectorySearchProcessor processor) {
    if (!pathFile.isDirectory()) return null;
    ResolvedModuleInfo info = processor.loadDirectory(null, pathFile, ModuleType.NODE_MODULES_DIR, true);
    return info == null ? null : info.getModuleMainFile();
  }
}
