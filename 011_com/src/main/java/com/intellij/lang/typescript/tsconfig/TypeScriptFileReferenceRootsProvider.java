package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.resolver.JSSimpleFileReferenceRootsProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The directories a TypeScript config looks module names up in: as for JavaScript, with the base url first for a
 * package name and each node_modules folder's @types folder after it.
 */
public class TypeScriptFileReferenceRootsProvider extends JSSimpleFileReferenceRootsProvider {
  public TypeScriptFileReferenceRootsProvider(@NotNull TypeScriptImportResolveContext context) {
    super(context);
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDefaultRoots(@NotNull Project project, @NotNull String moduleName, @NotNull VirtualFile contextFile) {
    Collection<VirtualFile> roots = super.getDefaultRoots(project, moduleName, contextFile);
    VirtualFile baseUrl = myContext.baseUrl();
    // A relative name gets the importing file's directory alone; the base url serves package names.
    if (baseUrl == null || isRelativeName(moduleName)) return roots;
    List<VirtualFile> result = new ArrayList<>();
    result.add(baseUrl);
    result.addAll(roots);
    return result;
  }

  @Override
  protected void addPackageRoots(@NotNull VirtualFile nodeModules, @NotNull List<VirtualFile> roots) {
    super.addPackageRoots(nodeModules, roots);
    VirtualFile types = nodeModules.findChild("@types");
    if (types != null && types.isDirectory()) roots.add(types);
  }
}
