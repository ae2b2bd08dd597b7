/*
 * Splits a module path from a TypeScript or JavaScript host into file references, and supplies the
 * directories they resolve against plus the filter used to complete them. For a non-relative path,
 * computeDefaultContexts collects the config's baseUrl and its "*" path mappings first, then
 * node_modules directories, type packages near the config, and the global types directory. It then
 * adds either one directory derived from a direct file match or the inherited defaults. A relative
 * path resolves only against the parent directory. createFileFilter limits completion to files
 * whose extensions the config's import resolver accepts.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSDefaultFileReferenceCompletionFilter;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleFileReferenceSet extends FileReferenceSet {
  /**
   * Completion filter that runs the base checks and then accepts a file only when its lowercased
   * extension, without the dot, is in the given set. For example, "Foo.TS" yields "ts".
   */
  private static final class TypeScriptFileReferenceCompletionFilter extends JSDefaultFileReferenceCompletionFilter {
    private final Collection<String> myExtensionsWithoutDot;

    private TypeScriptFileReferenceCompletionFilter(@Nullable PsiFile file, Collection<String> extensionsWithoutDot) {
      super(file);
      myExtensionsWithoutDot = extensionsWithoutDot;
    }

    @Override
    protected boolean shouldExcludeTypes() {
      return false;
    }

    @Override
    public boolean value(PsiFileSystemItem element) {
      // A rejection by the base filter wins; directories and other non-file items pass without an
      // extension check.
      if (!super.value(element)) return false;
      if (!(element instanceof PsiFile)) return true;
      PsiFile file = (PsiFile)element;
      String fileName = file.getName();
      String ext = StringUtil.toLowerCase(FileUtilRt.getExtension(fileName));
      return myExtensionsWithoutDot.contains(ext);
    }
  }

  /**
   * Accepts everything when the host is null or invalid. An import declaration with module text
   * gets the default filter with no extension limit. Otherwise, without a config, every extension
   * the resolver provider knows is allowed. With a config, only the extensions of that config's
   * resolver are allowed, plus "json" when resolveJsonModule is on.
   */
  @NotNull
  static Condition<PsiFileSystemItem> createFileFilter(@Nullable PsiElement host, @Nullable TypeScriptConfig config) {
    if (host != null && host.isValid()) {
      if (host instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)host).getImportModuleText() != null) {
        return new JSDefaultFileReferenceCompletionFilter(host);
      }
      PsiFile file = host.getContainingFile().getOriginalFile();
      Collection<String> extensionsWithoutDot = new HashSet<>();
      if (config == null) {
        extensionsWithoutDot.addAll(TypeScriptImportsResolverProvider.getAllFileExtensionsWithoutDot());
      }
      else {
        TypeScriptImportsResolverProvider.addFileExtensions(extensionsWithoutDot, TypeScriptImportsResolverProvider.getResolver(host.getProject(), config).getExtensionsWithDot(), true);
        if (config.resolveJsonModule()) {
          extensionsWithoutDot.add("json");
        }
      }
      return new TypeScriptFileReferenceCompletionFilter(file, extensionsWithoutDot);
    }
    return Conditions.alwaysTrue();
  }

  public TypeScriptModuleFileReferenceSet(String refText, @NotNull PsiElement element, int offset, @Nullable PsiReferenceProvider provider,
                                          FileType @Nullable [] suitableFileTypes) {
    super(refText, element, offset, provider, false, false, suitableFileTypes);
  }

  @Override
  protected boolean useIncludingFileAsContext() {
    return false;
  }

  /**
   * A LinkedHashSet keeps the order in which contexts are added and drops duplicates, so baseUrl
   * directories are tried before node_modules and the inherited defaults.
   */
  @Override
  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    PsiElement element = getElement();
    String refText = getPathString();
    boolean relative = JSModuleFileReferenceSet.isRelative(refText);
    Project project = element.getProject();
    PsiFile file = element.getContainingFile().getOriginalFile();

    Collection<PsiFileSystemItem> altResolveModules = new LinkedHashSet<>();
    if (!relative) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
      fillConfigRootContexts(config, file, altResolveModules);

      JSModuleFileReferenceSet.addNodeModulesDirContexts(project, element, altResolveModules, this);
      addTypeNodeModules(config, element, altResolveModules);
      addGlobalTypesContexts(altResolveModules, file);

      // When the path already matches a real file, the directory found from that match replaces
      // the inherited default contexts, and the method returns early.
      if (addParentPathContexts(file, refText, altResolveModules)) {
        return altResolveModules;
      }
      altResolveModules.addAll(super.computeDefaultContexts());
    }
    else {
      // A relative path such as "./a" is resolved only against the parent directory context.
      altResolveModules.addAll(getParentDirectoryContext());
    }
    return altResolveModules;
  }

  /**
   * Adds the global types directory only when the file lies strictly inside it; the true flag
   * makes the ancestor check strict.
   */
  private static void addGlobalTypesContexts(@NotNull Collection<PsiFileSystemItem> modules, @NotNull PsiFile file) {
    VirtualFile globalTypesDirectory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (globalTypesDirectory == null) return;

    VirtualFile virtualFile = file.getVirtualFile();
    if (VfsUtilCore.isAncestor(globalTypesDirectory, virtualFile, true)) {
      PsiDirectory globalTypesPsiDirectory = file.getManager().findDirectory(globalTypesDirectory);
      if (globalTypesPsiDirectory != null) {
        modules.add(globalTypesPsiDirectory);
      }
    }
  }

  /**
   * Finds the directory the reference path starts from. Slashes are normalised to backslashes and
   * counted, the resolved file is walked up that many times, and then one level more. For example,
   * "lib/sub/mod" resolved to /p/lib/sub/mod.ts has two separators, giving /p/lib, whose parent /p
   * is added. Returns true only when that directory exists in PSI.
   */
  public static boolean addParentPathContexts(@NotNull PsiFile file, @NotNull String refText,
                                              @NotNull Collection<? super PsiFileSystemItem> contexts) {
    VirtualFile resolveFile = TypeScriptUtil.findFileByReferencePath(file, refText, file.getProject());
    if (resolveFile != null) {
      refText = refText.replace('/', '\\');
      int index = StringUtil.countChars(refText, '\\');
      VirtualFile rootPath = resolveFile;
      while (index > 0) {
        rootPath = rootPath.getParent();
        index--;
      }
      PsiDirectory parent = file.getManager().findDirectory(rootPath.getParent());
      if (parent != null) {
        contexts.add(parent);
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing without a config or a baseUrl. Otherwise it adds the baseUrl directory, then
   * expands every path substitution whose mapped name is exactly "*" against baseUrl and adds each
   * resulting directory.
   */
  public static void fillConfigRootContexts(@Nullable final TypeScriptConfig config,
                                            @NotNull PsiFile file,
                                            @NotNull Collection<PsiFileSystemItem> altResolveModules) {
    if (config == null) return;
    final VirtualFile url = config.getBaseUrl();
    if (url == null) {
      return;
    }

    final PsiFileSystemItem urlPsiFile = file.getManager().findDirectory(url);
    if (urlPsiFile != null) {
      altResolveModules.add(urlPsiFile);
    }

    final Collection<JSModulePathSubstitution> substitutions = config.getPaths();
    for (JSModulePathSubstitution path : substitutions) {
      if (!"*".equals(path.getMappedName())) {
        continue;
      }
      final Collection<String> mappings = JSPathMappingsUtil.getMappings(path, "", false);
      final List<String> paths = PathMappingReferenceContributorBase.getExactReferencePaths(url, "", mappings);

      final VirtualFile vFile = file.getVirtualFile();
      // Returning here leaves the whole method, so later substitutions are skipped too; the
      // baseUrl directory has already been added.
      if (vFile == null) {
        return;
      }
      final VirtualFileSystem system = vFile.getFileSystem();
      // Mapped paths are looked up in the file's own file system; paths with no file, or no PSI
      // directory, are dropped.
      altResolveModules.addAll(StreamEx.of(paths)
        .map(el -> system.findFileByPath(el))
        .nonNull()
        .map(el -> file.getManager().findDirectory(el))
        .nonNull()
        .toList());
    }
  }

  /**
   * References from this set are typed DEFAULT; the contributor's subclass creates PATH_MAPPING
   * ones instead.
   */
  @Override
  public FileReference createFileReference(final TextRange range, final int index, final String text) {
    return new TypeScriptFileModuleReference(text, index, range, this, JSModuleBaseReference.ModuleTypes.DEFAULT);
  }

  /**
   * Passing no config makes the filter allow every known extension, except for import
   * declarations, which get the default filter.
   */
  @Override
  protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    return createFileFilter(getElement(), null);
  }

  /**
   * Requires a config with a directory. A node_modules folder directly inside it is preferred;
   * otherwise the closest node_modules resolve root found by searching upward is used and passed
   * on as found.
   */
  public static void addTypeNodeModules(@Nullable TypeScriptConfig configForPsiFile,
                                        PsiElement context,
                                        Collection<PsiFileSystemItem> altResolveModules) {
    VirtualFile toSearchDir = null;
    if (configForPsiFile != null) {
      toSearchDir = configForPsiFile.getConfigDirectory();
    }
    if (toSearchDir != null) {
      VirtualFile nodeModulesFile = toSearchDir.findChild("node_modules");
      if (nodeModulesFile == null) {
        nodeModulesFile = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(toSearchDir);
      }
      JSModuleFileReferenceSet.addTypesForNodeModulesDir(context, altResolveModules, nodeModulesFile);
    }
  }
}
