package com.intellij.lang.typescript.tsconfig;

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
 * The directories a TypeScript config looks module names up in: a relative name from the importing file's directory;
 * any other name from the base url, then from each node_modules folder (and its @types) up from the importing file, or,
 * without node-like resolution, from each directory up from it.
 */
public class TypeScriptFileReferenceRootsProvider implements JSFileResolveRootsProvider {
  @NotNull private final TypeScriptImportResolveContext myContext;

  public TypeScriptFileReferenceRootsProvider(@NotNull TypeScriptImportResolveContext context) {
    myContext = context;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDefaultRoots(@NotNull Project project, @NotNull String moduleName, @NotNull VirtualFile contextFile) {
    VirtualFile directory = contextFile.isDirectory() ? contextFile : contextFile.getParent();
    if (directory == null) return Collections.emptyList();
    if (moduleName.startsWith("./") || moduleName.startsWith("../") || moduleName.equals(".") || moduleName.equals("..") ||
        FileUtil.isAbsolute(moduleName)) {
      return Collections.singletonList(directory);
    }
    List<VirtualFile> roots = new ArrayList<>();
    VirtualFile baseUrl = myContext.baseUrl();
    if (baseUrl != null) roots.add(baseUrl);
    for (VirtualFile dir = directory; dir != null; dir = dir.getParent()) {
      if (!myContext.isNodeLikeResolution()) {
        roots.add(dir);
        continue;
      }
      VirtualFile nodeModules = dir.findChild("node_modules");
      if (nodeModules == null || !nodeModules.isDirectory()) continue;
      roots.add(nodeModules);
      VirtualFile types = nodeModules.findChild("@types");
      if (types != null && types.isDirectory()) roots.add(types);
    }
    return roots;
  }
}
