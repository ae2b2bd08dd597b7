/*
 * Locates the Node.js package structure around virtual files: node_modules folders, package roots
 * marked by package.json, and the root used to describe a require target. Lookups walk VirtualFile
 * parent chains or read the project's content roots and filename index. The only state is the main
 * module root, cached once per inspection session under a user-data key. Inspections combine
 * getMainModuleRoot with getProjectChildModuleByName to test whether a resolve result lands inside
 * the project's typescript package, next to predefined-file and global-namespace checks. Paths
 * inside node_modules map to their package folders, including scoped and @types packages.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleUtil {

  @NonNls public static final String NODE_MODULES = "node_modules";

  // Orders files by path depth first, then by path
  public static final Comparator<VirtualFile> VIRTUAL_FILE_COMPARATOR = (o1, o2) -> {
    final String path1 = o1.getPath();
    final String path2 = o2.getPath();
    // Depth is the count of '/' in the path, so "/a/b" (2) sorts before "/a/b/c" (3); equal depths
    // fall back to plain string order. The counts are never negative, so the subtraction cannot
    // overflow.
    final int cnt1 = StringUtil.countChars(path1, '/');
    final int cnt2 = StringUtil.countChars(path2, '/');
    if (cnt1 != cnt2) {
      return cnt1 - cnt2;
    } else {
      return path1.compareTo(path2);
    }
  };

  public static boolean isModuleFile(@NotNull PsiFile file) {
    // Only JavaScript dialect file types are passed on to the core library check; any other file
    // type gives false.
    if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType())) {
      return NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(file);
    }
    return false;
  }

  @Nullable
  public static VirtualFile getProjectChildModuleByName(@NotNull final Project project,
                                                        @NotNull final VirtualFile moduleRoot,
                                                        @NotNull final String name)
  {
    final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    final boolean projectScope = moduleRoot.equals(project.getBaseDir());
    // When the module root is the project base dir, only its direct node_modules child is
    // consulted; if that folder exists its answer is final, even when the child is missing, and
    // the index is not searched.
    if (projectScope) {
      final VirtualFile nodeModules = moduleRoot.findChild(NODE_MODULES);
      if (nodeModules != null) {
        return nodeModules.findChild(name);
      }
    }

    // Copied into an ArrayList because the index result is sorted in place next; the search is
    // limited to project scope.
    final List<VirtualFile> nodeModules = new ArrayList<VirtualFile>(FilenameIndex.getVirtualFilesByName(project, NODE_MODULES, scope));
    if (nodeModules.isEmpty()) {
      return null;
    }

    // Sorting by URL makes the first match, and so the result, the same on every run.
    Collections.sort(nodeModules, Comparator.comparing(VirtualFile::getUrl));
    for (VirtualFile root : nodeModules) {
      // The relative path of the folder holding this node_modules, taken from moduleRoot; it is
      // null when that folder is not under moduleRoot. With moduleRoot /p/sub, /p/sub/node_modules
      // gives "" and is kept, /p/sub/node_modules/x/node_modules gives "node_modules/x" and is
      // skipped as nested, and /p/other/node_modules gives null and is skipped.
      String path = VfsUtilCore.getRelativePath(root.getParent(), moduleRoot);
      if (path == null || path.contains(NODE_MODULES)) {
        continue;
      }
      VirtualFile child = root.findChild(name);
      if (child != null) {
        return child;
      }
    }
    return null;
  }

  @Nullable
  public static ForRequireModuleInfo getRequireModuleInfo(@NotNull Project project,
                                                          @NotNull VirtualFile mainModuleRoot,
                                                          @NotNull VirtualFile targetFile)
  {
    // The ancestor test is strict. Inside the main module root, a target outside any node_modules
    // library folder is described by exact path from the main root; otherwise the library folder
    // becomes the module root.
    if (VfsUtilCore.isAncestor(mainModuleRoot, targetFile, true)) {
      final VirtualFile moduleRoot = JSLibraryUtil.getLibraryFolder(targetFile, NODE_MODULES);
      if (moduleRoot == null) {
        final Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> info = NodeModuleSearchUtil.findMainModuleInPackage(mainModuleRoot);
        // Only the main-files half of the search pair is used; the Boolean is ignored, as it is in
        // addFromChildModule.
        return new ForRequireModuleInfo(mainModuleRoot, targetFile, info.getSecond(), ModuleType.EXACT_PATH);
      } else {
        return addFromChildModule(targetFile, moduleRoot);
      }
    }

    // Outside the main root, the search starts at the target's folder and climbs toward the base
    // dir; null when no node_modules package folder is met.
    final VirtualFile baseDir = project.getBaseDir();
    final VirtualFile currentFile = targetFile.getParent();
    final VirtualFile moduleRoot = findModuleRoot(baseDir, currentFile);
    if (moduleRoot == null) {
      return null;
    }
    return addFromChildModule(targetFile, moduleRoot);
  }

  public static boolean checkNodeModulesAssociation(@NotNull PsiFile targetPsiFile, boolean checkForNodeLibraryAssociation) {
    // Parsed as !check || (canLoad && isLocal), so passing false returns true without looking at
    // the file.
    return !checkForNodeLibraryAssociation || NodeModuleSearchUtil.canLoadFile(targetPsiFile.getVirtualFile()) &&
           isLocalModuleOrNodeModulesLibrary(targetPsiFile, targetPsiFile.getVirtualFile());
  }

  private static boolean isLocalModuleOrNodeModulesLibrary(final PsiFile targetPsiFile, final VirtualFile targetFile) {
    return isModuleFile(targetPsiFile) || JSLibraryUtil.hasDirectoryInPath(targetFile, NODE_MODULES, null);
  }

  @NotNull
  private static ForRequireModuleInfo addFromChildModule(final VirtualFile targetFile,
                                                         final VirtualFile moduleRoot)
  {
    final Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> info = NodeModuleSearchUtil.findMainModuleInPackage(moduleRoot);
    final ForRequireModuleInfo requireInfo = new ForRequireModuleInfo(moduleRoot, targetFile, info.getSecond(), ModuleType.NODE_MODULES_DIR);
    return requireInfo;
  }

  // Walks up until reaching a direct child of a node_modules directory, stopping at the base dir
  @Nullable
  private static VirtualFile findModuleRoot(final VirtualFile baseDir, final VirtualFile passedCurrentFile) {
    VirtualFile moduleRoot = null;
    VirtualFile currentFile = passedCurrentFile;

    // The base dir itself is never tested or returned. If the base dir is not above the start, the
    // walk goes on to the file system root. Example: base /p, start /p/node_modules/lodash/lib;
    // lib's parent is lodash, so the walk moves up, and lodash's parent is node_modules, so
    // /p/node_modules/lodash is returned.
    while (currentFile != null && !baseDir.equals(currentFile)) {
      if (currentFile.getParent() != null && NODE_MODULES.equals(currentFile.getParent().getName())) {
        moduleRoot = currentFile;
        break;
      }
      currentFile = currentFile.getParent();
    }
    return moduleRoot;
  }

  /**
   * A Ref is stored so that a null root can be cached too: no Ref means not yet computed, while a
   * Ref holding null means computed and none found.
   */
  private static final Key<Ref<VirtualFile>> ourModuleRoot = Key.create("NodeJs.Current.Module.Root");
  public static VirtualFile getMainModuleRoot(LocalInspectionToolSession session) {
    Ref<VirtualFile> ref = session.getUserData(ourModuleRoot);
    final VirtualFile moduleRoot;
    if (ref == null) {
      PsiFile psiFile = session.getFile();
      // Computed on the first call in a session; later calls in the same session reuse the result
      // without checking the file system again.
      moduleRoot = findMainModuleRoot(psiFile.getProject(), psiFile.getVirtualFile());
      session.putUserData(ourModuleRoot, new Ref<VirtualFile>(moduleRoot));
    } else {
      moduleRoot = ref.get();
    }
    return moduleRoot;
  }

  @Nullable
  public static VirtualFile findMainModuleRoot(Project project, VirtualFile file) {
    if (file == null) return null;
    VirtualFile baseDir = project.getBaseDir();
    // The file must lie under some content root, or the result is null even when a package.json
    // exists above it.
    VirtualFile contentRoot = findParentContentRoot(project, file);

    if (contentRoot == null) return null;
    VirtualFile currentFile = file.isDirectory() ? file : file.getParent();
    // Climbs from the file's own folder. The nearest folder with a valid, non-directory
    // package.json wins. The package.json test comes before the base dir test, so a base dir that
    // has one still returns itself. Reaching the base dir returns it even without a package.json.
    // Running off the top gives null, except in unit test mode, where it gives the base dir.
    for (; currentFile != null; currentFile = currentFile.getParent()) {
      VirtualFile packageJson = currentFile.findChild("package.json");
      if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
        return currentFile;
      }
      if (baseDir.equals(currentFile)) {
        return baseDir;
      }
    }
    return ApplicationManager.getApplication().isUnitTestMode() ? baseDir  : null;
  }

  @Nullable
  public static VirtualFile findParentContentRoot(Project project, VirtualFile file) {
    VirtualFile[] contentRoots = ProjectRootManager.getInstance(project).getContentRoots();
    VirtualFile contentRoot = null;
    for (VirtualFile root : contentRoots) {
      // The common ancestor equals the root only when the root is the file itself or one of its
      // ancestors; the first such root, in content-root order, wins.
      if (root.equals(VfsUtilCore.getCommonAncestor(root, file))) {
        contentRoot = root;
        break;
      }
    }
    return contentRoot;
  }

  public static boolean isForNode(@NotNull Project project, @NotNull VirtualFile vf) {
    return NodeJsCoreLibraryManager.isAssociatedWithNodeCoreLibrary(project, vf);
  }

  public static boolean isWrappedInAmdDefinition(@NotNull PsiElement element) {
    return JSAmdUtil.getCachedWrappingAmdDefinition(element) != null;
  }

  public static boolean isResolvedGloballyCommonJS(@NotNull ResolveResult result, @NotNull Set<VirtualFile> predefinedFiles, @NotNull LocalInspectionToolSession session) {
    // Checks short-circuit in order: a valid result with an element, then the predefined file set,
    // then the typescript check, which may compute and cache the session's module root, then the
    // global namespace.
    return result.isValidResult() && result.getElement() != null &&
           (predefinedFiles.contains(result.getElement().getContainingFile().getVirtualFile()) ||
            isResolvedGloballyForTypescript(result.getElement(), session) ||
            isResolvedGloballyForNode(result));
  }

  private static boolean isResolvedGloballyForTypescript(@NotNull PsiElement element, LocalInspectionToolSession session) {
    final VirtualFile moduleRoot = NodeModuleUtil.getMainModuleRoot(session);
    if (moduleRoot != null) {
      // True only when the element's file lies strictly inside the typescript folder found under
      // the main root's node_modules.
      final VirtualFile typescript = getProjectChildModuleByName(element.getProject(), moduleRoot, "typescript");
      if (typescript != null) {
        return VfsUtilCore.isAncestor(typescript, element.getContainingFile().getVirtualFile(), true);
      }
    }
    return false;
  }

  public static boolean isResolvedGloballyForNode(@NotNull ResolveResult result) {
    if (result.getElement() != null && result.getElement() instanceof JSDefinitionExpression) {
      // Matches definitions such as global.foo = ..., whose namespace name is exactly "global".
      final JSQualifiedName qualifier = ((JSDefinitionExpression)result.getElement()).getNamespace();
      if (qualifier != null && "global".equals(qualifier.getName())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isFromNodeModules(@NotNull Project project, @NotNull VirtualFile file) {
    final VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
    if (nodeModulesDir == null) {
      return false;
    }

    // Only a nearest node_modules that lies outside every content root and not strictly under the
    // base dir counts; one inside the project gives false.
    return findParentContentRoot(project, nodeModulesDir) == null &&
           !VfsUtilCore.isAncestor(project.getBaseDir(), nodeModulesDir, true);
  }

  @Nullable
  public static VirtualFile findNodeModulesByPackageJson(@NotNull VirtualFile packageJson) {
    // A directory passed in gives null; only a file's parent is searched, and the node_modules
    // child found there must be a directory.
    final VirtualFile parent = packageJson.isDirectory() ? null : packageJson.getParent();
    if (parent != null && parent.isValid()) {
      final VirtualFile nodeModulesDir = parent.findChild(NODE_MODULES);
      if (nodeModulesDir != null && nodeModulesDir.isDirectory()) {
        return nodeModulesDir;
      }
    }
    return null;
  }

  /** The node_modules directory right under the directory, if any. */
  @Nullable
  public static VirtualFile findChildNodeModulesDir(@NotNull VirtualFile dir) {
    VirtualFile nodeModulesDir = dir.findChild(NODE_MODULES);
    return nodeModulesDir != null && nodeModulesDir.isDirectory() ? nodeModulesDir : null;
  }

  /**
   * The name of the package whose package.json this is, read from its place: "name" for
   * node_modules/name/package.json, "@scope/name" for node_modules/@scope/name/package.json;
   * null for a file elsewhere.
   */
  @Nullable
  public static String inferNodeModulePackageName(@NotNull VirtualFile packageJson) {
    VirtualFile packageDir = packageJson.getParent();
    VirtualFile parent = packageDir != null ? packageDir.getParent() : null;
    if (parent == null) return null;
    // Checked before the scope case, so /p/node_modules/@s/package.json yields "@s". Example for
    // the scope case: /p/node_modules/@babel/core/package.json has packageDir core, parent @babel
    // and grandparent node_modules, which gives "@babel/core".
    if (NODE_MODULES.equals(parent.getName())) return packageDir.getName();
    VirtualFile grandParent = parent.getParent();
    if (parent.getName().startsWith("@") && grandParent != null && NODE_MODULES.equals(grandParent.getName())) {
      return parent.getName() + "/" + packageDir.getName();
    }
    return null;
  }

  @Nullable
  @Contract("null -> null")
  public static VirtualFile findPackageJsonByNodeModules(@Nullable VirtualFile nodeModulesDir) {
    // A file or null input gives null; the package.json looked for sits beside the node_modules
    // folder, in its parent.
    final VirtualFile parent = nodeModulesDir != null && nodeModulesDir.isDirectory() ? nodeModulesDir.getParent() : null;
    if (parent != null) {
      return PackageJsonUtil.findChildPackageJsonFile(parent);
    }
    return null;
  }

  @Nullable
  public static VirtualFile findUpClosestNodeModulesResolveRoot(@NotNull VirtualFile file) {
    return JSLibraryUtil.findUpClosestNodeModulesResolveRoot(file);
  }

  /** The main module root of the file holding the element (see {@link #findMainModuleRoot}). */
  @Nullable
  public static VirtualFile getMainModuleRoot(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null) return null;
    // Taking the original file makes a non-physical copy of a file resolve against the file it was
    // made from.
    file = file.getOriginalFile();
    return findMainModuleRoot(file.getProject(), file.getVirtualFile());
  }

  /** True when a folder named node_modules lies between the file and the root (the root excluded; null = up to the file system root). */
  public static boolean hasNodeModulesDirInPath(@NotNull VirtualFile file, @Nullable VirtualFile root) {
    return JSLibraryUtil.hasDirectoryInPath(file, NODE_MODULES, root);
  }

  /** The @types folder of node_modules, which holds the type definitions of other packages. */
  public static boolean isTypesDir(@Nullable VirtualFile dir) {
    return dir != null && "@types".equals(dir.getName());
  }

  /**
   * Where a file inside node_modules belongs: the package folder holding it, and the folder its module name is counted
   * from (node_modules itself, or node_modules/@types for type definitions).
   */
  public static final class NodeModuleStructure {
    @NotNull public final VirtualFile moduleDirectory;
    @NotNull public final VirtualFile directoryToCalcModuleName;

    public NodeModuleStructure(@NotNull VirtualFile moduleDirectory, @NotNull VirtualFile directoryToCalcModuleName) {
      this.moduleDirectory = moduleDirectory;
      this.directoryToCalcModuleName = directoryToCalcModuleName;
    }
  }

  /**
   * The package of the closest node_modules folder above the file: node_modules/pkg, node_modules/@scope/pkg, or
   * node_modules/@types/pkg (then counted from @types). Null when no node_modules folder is above the file, or the file
   * lies right in node_modules (or in a scope folder) and so belongs to no package folder.
   */
  @Nullable
  public static NodeModuleStructure getNodeModuleStructure(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile child = null;
    VirtualFile grandChild = null;
    // Current climbs toward the root, child trails it by one level and grandChild by two. The
    // first node_modules met, the innermost, decides the result. For
    // /p/node_modules/@types/node/index.d.ts, current node_modules has child @types and grandChild
    // node, which gives (node, @types). For /p/node_modules/@babel/core/x.js it gives (core,
    // node_modules), and for /p/node_modules/lodash/fp.js it gives (lodash, node_modules).
    for (VirtualFile current = file; current != null; grandChild = child, child = current, current = current.getParent()) {
      // A start file that is itself named node_modules is skipped, since it has no child yet.
      if (child == null || !NODE_MODULES.equals(current.getName())) continue;
      if (!child.getName().startsWith("@")) {
        // A file lying right in node_modules is its own child here and not a directory, so the
        // result is null.
        return child.isDirectory() ? new NodeModuleStructure(child, current) : null;
      }
      // A scope folder needs a package directory below it; a file lying right in the scope folder
      // gives null.
      if (grandChild == null || !grandChild.isDirectory()) return null;
      return new NodeModuleStructure(grandChild, isTypesDir(child) ? child : current);
    }
    return null;
  }
}
