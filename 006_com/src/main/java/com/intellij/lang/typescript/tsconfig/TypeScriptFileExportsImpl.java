/*
 * Builds a re-export graph from one start file, which is the graph's only root. getOutFiles reads
 * the export-from declarations that sit directly under a JSFile and keeps the files they resolve
 * to. The start file's node_modules flag is worked out once in the constructor, and each resolved
 * file is kept only when its own flag matches. So a graph started outside node_modules stays
 * outside it, and one started inside stays inside. resolveFile handles relative names only, and
 * includesInPattern defers to the optional config.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Import structure that starts from one file and follows only its {@code export ... from "module"} declarations, so each
 * edge is a re-export. Files on the other side of a node_modules boundary from the start file give no edge.
 */
public final class TypeScriptFileExportsImpl implements TypeScriptFileImports {
  @NotNull private final Project myProject;
  @Nullable private final TypeScriptConfig myConfig;
  @NotNull private final VirtualFile myFile;
  /**
   * Computed once from the start file; isAcceptable compares each resolved file's flag against it.
   */
  private final boolean myHasNodeModulesDirInPath;

  private TypeScriptFileExportsImpl(@NotNull Project project, @Nullable TypeScriptConfig config, @NotNull VirtualFile startFile) {
    myProject = project;
    myConfig = config;
    myFile = startFile;
    myHasNodeModulesDirInPath = NodeModuleUtil.hasNodeModulesDirInPath(startFile, null);
  }

  @NotNull
  public static TypeScriptFileExportsImpl create(@NotNull Project project, @Nullable TypeScriptConfig config, @NotNull VirtualFile startFile) {
    return new TypeScriptFileExportsImpl(project, config, startFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    // Each call returns an immutable one-element set holding the start file.
    return Collections.singleton(myFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
    // A file with no PSI, or whose PSI is not a JSFile, gives no edges: the result is an empty
    // immutable set.
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (!(psiFile instanceof JSFile)) return Collections.emptySet();
    Set<VirtualFile> result = new HashSet<>();
    // Only declarations that are direct children of the file are seen; export declarations nested
    // deeper in the tree are not followed.
    for (ES6ExportDeclaration declaration : PsiTreeUtil.getChildrenOfTypeAsList(psiFile, ES6ExportDeclaration.class)) {
      ES6FromClause fromClause = declaration.getFromClause();
      // An export without a from clause, such as `export { a }`, brings in nothing from another
      // module and gives no edge.
      if (fromClause == null) continue;
      // A from clause may resolve to several elements. Only whole files yield a VirtualFile;
      // anything else becomes null, and isAcceptable drops it.
      for (PsiElement element : fromClause.resolveReferencedElements()) {
        VirtualFile resolved = element instanceof PsiFile ? ((PsiFile)element).getVirtualFile() : null;
        if (isAcceptable(resolved)) result.add(resolved);
      }
    }
    // The HashSet drops a file that is re-exported by more than one declaration.
    return result;
  }

  /** A relative module name resolved against the containing file's folder: the name itself, then with each TypeScript extension, then its index file. */
  @Nullable
  @Override
  public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile containingFile) {
    VirtualFile directory = containingFile.getParent();
    // Bare names such as "lodash", and a containing file with no parent folder, are not resolved
    // here.
    if (directory == null || !moduleName.startsWith(".")) return null;
    VirtualFile file = directory.findFileByRelativePath(moduleName);
    // A file under the name exactly as written wins. If the name is a folder, `file` keeps that
    // folder for the index lookup below.
    if (file != null && !file.isDirectory()) return file;
    // Extensions are tried in TS_EXTENSIONS order, and the first one that names an existing
    // non-folder file wins, before any index file is looked at.
    for (String extension : TypeScriptFileImportsResolver.TS_EXTENSIONS) {
      VirtualFile withExtension = directory.findFileByRelativePath(moduleName + extension);
      if (withExtension != null && !withExtension.isDirectory()) return withExtension;
    }
    // Here `file` can only be a folder, since a plain file would have returned above. So "./lib"
    // tries lib/index with each extension in turn.
    if (file != null) {
      for (String extension : TypeScriptFileImportsResolver.TS_EXTENSIONS) {
        VirtualFile index = file.findChild("index" + extension);
        if (index != null) return index;
      }
    }
    return null;
  }

  /** Every file counts without a config; with one, the files it includes. */
  @Override
  public boolean includesInPattern(@NotNull VirtualFile file) {
    return myConfig == null || myConfig.isIncludeFile(file);
  }

  private boolean isAcceptable(@Nullable VirtualFile resolved) {
    // Null is rejected. Otherwise the file must be on the same side of a node_modules folder as
    // the start file. For example, from src/a.ts an export of node_modules/x/index.d.ts is
    // dropped, and from node_modules/x/a.ts an export back into src is dropped too.
    return resolved != null && myHasNodeModulesDirInPath == NodeModuleUtil.hasNodeModulesDirInPath(resolved, null);
  }
}
