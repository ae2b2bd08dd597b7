/*
 * Resolves JavaScript module path strings to files by deciding which directories each path is
 * looked up in. The constructor gives the base set the case sensitivity of the containing file's
 * file system, then reparses, so each path segment becomes a JSModuleReference that carries the
 * new-file template. computeDefaultContexts chooses the lookup directories. Absolute paths add the
 * local file system roots, and paths starting with a dot use the base behaviour. Any other path
 * gathers node_modules folders, @types and global types directories, AMD base directories, parent
 * contexts, source or content roots and then the base contexts, in that order, in a linked set
 * that keeps the first copy of each.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleFileReferenceSet extends FileReferenceSet{
  /**
   * Template handed to every JSModuleReference this set creates; may be null.
   */
  private final String myExplicitNewFileTemplate;

  public JSModuleFileReferenceSet(String str,
                                  @NotNull final PsiElement element,
                                  int startInElement,
                                  @Nullable final PsiReferenceProvider provider,
                                  @Nullable String template) {
    // The flag after the file types is false, so the base constructor does not parse the string
    // itself.
    super(str, element, startInElement, provider, isCaseSensitiveFS(element), false, FileType.EMPTY_ARRAY, false);
    myExplicitNewFileTemplate = template;
    // Parsing runs here, after the template field is assigned, because createFileReference reads
    // that field for every reference it builds.
    reparse();
  }

  /**
   * Returns false when the element has no containing file, so the path is then compared
   * case-insensitively.
   */
  private static boolean isCaseSensitiveFS(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    if (file == null) return false;
    return file.getViewProvider().getVirtualFile().getFileSystem().isCaseSensitive();
  }

  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    // For absolute paths, the base contexts stay first and every local file system root is
    // appended; the linked set drops any root already present.
    if (isAbsolutePathReference()) {
      final Set<PsiFileSystemItem> result = ContainerUtil.newLinkedHashSet(super.computeDefaultContexts());
      result.addAll(toFileSystemItems(ManagingFS.getInstance().getLocalRoots()));
      return result;
    }

    final String pathString = getPathString();

    // If the user begins the path with a dot, skip the part about adding
    // more context and just use the base implementation, which resolves
    // context based on the file's parent dir.
    if (isRelative(pathString)) {
      //noinspection ConstantConditions
      return super.computeDefaultContexts();
    }

    final Project project = getElement().getProject();
    // If the user did *not* begin the path with a dot, then collect
    // node_modules folders into the context.
    final Collection<PsiFileSystemItem> result = ContainerUtil.newLinkedHashSet();
    // node_modules candidates are added first, so they come ahead of every other context in
    // iteration order.
    addNodeModulesDirContexts(project, getElement(), result, this);

    // "types" directory context
    addGlobalTypesContexts(result);

    // "base url" context
    result.addAll(getAmdDirectories(getElement()));

    result.addAll(getParentDirectoryContext());

    // "direct descendants of sources roots" context
    if (getContainingFile() != null) {
      addDefaultRoots(project, getContainingFile(), result);
    }

    // Base contexts go last; entries found earlier keep their earlier position.
    result.addAll(super.computeDefaultContexts());

    return result;
  }

  /** The AMD base directories ("base url" contexts) a non-relative path is looked up in. */
  @NotNull
  protected Collection<PsiDirectory> getAmdDirectories(@NotNull PsiElement element) {
    return JSAmdUtil.getBaseDirectories(element);
  }

  /**
   * Adds each source root of the file's module and stops there; the content root is used only when
   * there is no module or the module has no source roots.
   */
  private static void addDefaultRoots(@NotNull Project project,
                               @NotNull PsiFile file,
                               @NotNull Collection<PsiFileSystemItem> result) {
    final PsiManager psiManager = file.getManager();

    final Module module = ModuleUtilCore.findModuleForPsiElement(file);
    if (module != null) {
      final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
      if (moduleRootManager != null) {
        VirtualFile[] sourceRoots = moduleRootManager.getSourceRoots();
        if (sourceRoots.length > 0) {
          for (VirtualFile root : sourceRoots) {
            ContainerUtil.addIfNotNull(result, psiManager.findDirectory(root));
          }
          return;
        }
      }
    }

    VirtualFile original = file.getVirtualFile();
    // A file without a virtual file gets no content-root context.
    if (original == null) return;

    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
    VirtualFile contentRoot = projectFileIndex.getContentRootForFile(original);
    if (contentRoot != null) {
      ContainerUtil.addIfNotNull(result, psiManager.findDirectory(contentRoot));
    }
  }

  /**
   * Each path segment becomes a JSModuleReference at its index and range, with this set's template
   * and softness.
   */
  public FileReference createFileReference(final TextRange range, final int index, final String text) {
    return new JSModuleReference(text, index, range, this, myExplicitNewFileTemplate, isSoft());
  }

  public static void addNodeModulesDirContexts(@NotNull Project project,
                                               @NotNull PsiElement element,
                                               @NotNull Collection<PsiFileSystemItem> result,
                                               @NotNull FileReferenceSet referenceSet) {
    // Only the first segment matters, e.g. "lodash" for "lodash/fp"; an empty or missing first
    // segment adds no contexts at all.
    FileReference firstRef = ArrayUtil.getFirstElement(referenceSet.getAllReferences());
    String firstRefText = firstRef != null ? firstRef.getText() : null;
    if (StringUtil.isEmpty(firstRefText)) return;

    // Start from the nearest node_modules folder up the tree, then go up and add each
    // node_modules folder whose package.json lists the first path segment as a dependency.
    VirtualFile nodeModules = findUpNodeModules(element);

    if (nodeModules == null) {
      // no node_modules up the tree: fall back to package.json files from the index
      addNodeModulesContextsFromIndexes(project, element, result, firstRefText);
    } else {
      VirtualFile iterate = nodeModules;
      // Walks upward from the nearest node_modules. For a file under /p/a with /p/a/node_modules
      // and /p/node_modules, both are checked against their package.json, the inner one first.
      while (iterate != null) {
        VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(iterate);

        doAddNodeModulesContext(iterate, packageJson, firstRefText, result, element.getManager());
        // this could add more than one node_modules folder onto the context.
        VirtualFile parent = iterate.getParent();
        // The search restarts from the parent, so the node_modules just handled is not found again
        // and the loop ends at the top of the tree.
        iterate = parent == null ? null : NodeModuleUtil.findUpClosestNodeModulesResolveRoot(parent);
      }

      // types resolve
      addTypesForNodeModulesDir(element, result, nodeModules);
    }
  }

  private static void addNodeModulesContextsFromIndexes(@NotNull Project project,
                                                 @NotNull PsiElement element,
                                                 @NotNull Collection<PsiFileSystemItem> result,
                                                 String firstRefText) {
    // Without a node_modules above the file, every package.json in the project and library scope
    // is scanned, whatever its location relative to the file.
    final Collection<VirtualFile> packageJsons = FilenameIndex
      .getVirtualFilesByName(project, "package.json", GlobalSearchScope.allScope(project));

    // add the node_modules folder next to every indexed package.json
    for (VirtualFile pack : packageJsons) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(pack);

      if (nodeModulesDir != null) {
        doAddNodeModulesContext(nodeModulesDir, pack, firstRefText, result, element.getManager());

        // also add its @types directory
        addTypesForNodeModulesDir(element, result, nodeModulesDir);
      }
    }
  }

  /**
   * Adds the whole global types directory, not the matching child, so the first segment still
   * resolves as a child of that directory; it is added only when that child exists and the file
   * index counts it as library content.
   */
  private void addGlobalTypesContexts(@NotNull Collection<PsiFileSystemItem> result) {
    FileReference firstRef = ArrayUtil.getFirstElement(myReferences);
    String firstRefText = firstRef != null ? firstRef.getText() : null;
    if (StringUtil.isEmpty(firstRefText)) return;

    VirtualFile globalTypesDirectory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (globalTypesDirectory == null || !globalTypesDirectory.isValid()) return;

    VirtualFile module = globalTypesDirectory.findChild(firstRefText);
    if (module == null) return;

    PsiElement element = getElement();
    ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(element.getProject());
    if (fileIndex.isInLibrary(module)) {
      PsiDirectory directory = element.getManager().findDirectory(globalTypesDirectory);
      if (directory != null) {
        result.add(directory);
      }
    }
  }

  @Nullable
  private static VirtualFile findUpNodeModules(@NotNull PsiElement element) {
    // The original file is used so that a copy of the file looks up node_modules from the real
    // file's location.
    VirtualFile currentFile = element.getContainingFile().getOriginalFile().getVirtualFile();
    return currentFile != null ? NodeModuleUtil.findUpClosestNodeModulesResolveRoot(currentFile) : null;
  }

  private static void doAddNodeModulesContext(
    @NotNull VirtualFile nodeModulesDir,
    final @Nullable VirtualFile packageJson,
    final @NotNull String firstRefText,
    final @NotNull Collection<PsiFileSystemItem> result,
    @NotNull PsiManager psiManager) {

    // With no package.json, the directory is added without any dependency check.
    if (packageJson != null) {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
      // The folder is skipped only when the first segment passes neither dependency check on the
      // package data.
      if (!data.containsDependencyWithScope(firstRefText) && !data.isDependencyOfAnyType(firstRefText)) {
        return;
      }
    }

    // Nothing is added if the folder has no PSI directory.
    PsiDirectory directory = psiManager.findDirectory(nodeModulesDir);
    if (directory != null) {
      result.add(directory);
    }
  }

  public static void addTypesForNodeModulesDir(@NotNull PsiElement context,
                                               @NotNull Collection<PsiFileSystemItem> altResolveModules,
                                               @Nullable VirtualFile nodeModulesDirectories) {
    if (nodeModulesDirectories == null) return;
    VirtualFile typesFile = nodeModulesDirectories.findChild("@types");
    if (typesFile != null) {
      PsiDirectory typesModules = context.getManager().findDirectory(typesFile);
      if (typesModules != null) {
        altResolveModules.add(typesModules);
      }
    }
  }

  /**
   * Overrides the base hook to return false, so the including file is not used as a lookup
   * context.
   */
  protected boolean useIncludingFileAsContext() {
    return false;
  }

  /**
   * Only a prefix test: "." and ".." forms count as relative, and a null path would throw.
   */
  public static boolean isRelative(String path) {
    return path.startsWith(".");
  }
}
