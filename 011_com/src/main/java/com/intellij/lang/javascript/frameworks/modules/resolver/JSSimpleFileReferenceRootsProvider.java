package com.intellij.lang.javascript.frameworks.modules.resolver;

import com.intellij.lang.javascript.config.JSImportResolveContext;
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The directories a module name is looked up in, node-style: a relative or absolute name from the importing file's
 * directory; a package name from each node_modules folder up from the importing file, or, without node-like
 * resolution, from each directory up from it.
 */
public class JSSimpleFileReferenceRootsProvider implements JSFileResolveRootsProvider {
  @NotNull protected final JSImportResolveContext myContext;

  public JSSimpleFileReferenceRootsProvider(@NotNull JSImportResolveContext context) {
    myContext = context;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDefaultRoots(@NotNull Project project, @NotNull String moduleName, @NotNull VirtualFile contextFile) {
    VirtualFile directory = contextFile.isDirectory() ? contextFile : contextFile.getParent();
    if (directory == null) return Collections.emptyList();
    if (isRelativeName(moduleName)) return Collections.singletonList(directory);
    List<VirtualFile> roots = new ArrayList<>();
    for (VirtualFile dir = directory; dir != null; dir = dir.getParent()) {
      if (!myContext.isNodeLikeResolution()) {
        roots.add(dir);
        continue;
      }
      VirtualFile nodeModules = dir.findChild("node_modules");
      if (nodeModules != null && nodeModules.isDirectory()) addPackageRoots(nodeModules, roots);
    }
    return roots;
  }

  /** A name starting with "./" or "../" (or just "." or ".."), or an absolute path. */
  protected static boolean isRelativeName(@NotNull String moduleName) {
    return moduleName.equals(".") || moduleName.equals("..") || moduleName.startsWith("./") || moduleName.startsWith("../") ||
           FileUtil.isAbsolute(moduleName);
  }

  /** Adds the folders of a node_modules folder that packages are looked up in: the folder itself. */
  protected void addPackageRoots(@NotNull VirtualFile nodeModules, @NotNull List<VirtualFile> roots) {
    roots.add(nodeModules);
  }
}
