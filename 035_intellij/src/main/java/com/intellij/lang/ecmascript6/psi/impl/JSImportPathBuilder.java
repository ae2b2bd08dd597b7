/*
 * Computes the module specifiers under which a file, or a symbol inside it, can be imported at a
 * given place, and hands each one to a Processor as a JSModuleNameInfo. Returning false from the
 * processor ends the whole search. createBuilder picks a subclass by dialect, and the constructor
 * captures the place, the target file, the extensions and the enclosing external module.
 * processModuleNames first reuses the path of an existing import that already resolves the symbol,
 * then tries direct names in order: node-resolution symlinks, parent directories that resolve to
 * the target, contributors, root-relative paths and a "./" relative path.
 * resolveMappingsForBaseUrl separately picks the best path-mapping name, and subclasses add
 * node_modules names through processModuleUsingNodeModules.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileExportsImpl;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import gnu.trove.THashSet;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must implement processModuleUsingNodeModules and may override hooks such as
 * processRootPaths, useNodeResolution and processModuleNamesWithoutExistingImports; all state is
 * fixed at construction.
 */
public abstract class JSImportPathBuilder {

  private static final Logger LOGGER = Logger.getInstance(JSImportPathBuilder.class);

  /**
   * May be null, for example when only a file is being imported; checkSymbolAndGetFile then
   * accepts only exact file matches.
   */
  @Nullable protected final PsiElement myElementToImport;
  @NotNull protected final PsiElement myPlace;
  /**
   * Virtual file of the original (non-completion-copy) file containing the place, the base for
   * every relative path computed here.
   */
  @NotNull protected final VirtualFile myPlaceFile;
  @NotNull protected final VirtualFile myFileToImport;
  @NotNull protected final Project myProject;

  /**
   * The external module (ES6 module or file) whose import declarations are scanned for reusable
   * paths.
   */
  @NotNull protected final PsiElement myPlaceModule;
  /**
   * Extensions sorted longest first, so that getPossibleFileWithExtension tries "foo.d.ts" before
   * "foo.ts" when both ".d.ts" and ".ts" are configured.
   */
  private final String @NotNull [] myExtensions;

  @NotNull protected final JSImportPathConfiguration myConfiguration;

  /**
   * A TypeScript place always gets the TypeScript builder; a JavaScript place importing a
   * TypeScript element gets the mixed builder; anything else gets the generic one.
   */
  public static @NotNull JSImportPathBuilder createBuilder(final @NotNull JSImportPathConfiguration configuration) {
    PsiElement place = configuration.getPlace();
    if (DialectDetector.isTypeScript(place)) {
      return new TypeScriptImportPathBuilder(configuration);
    }

    final PsiElement toImport = configuration.getElementToImport();
    if (toImport != null && DialectDetector.isTypeScript(toImport)) {
      return new TypeScriptInES6ImportPathBuilder(configuration);
    }

    return new JSAnyModuleImportPathBuilder(configuration);
  }

  protected JSImportPathBuilder(final @NotNull JSImportPathConfiguration configuration) {
    myConfiguration = configuration;

    final PsiElement place = myConfiguration.getPlace();
    myProject = place.getProject();

    // The array is copied before sorting so the configuration's own order stays unchanged.
    String[] extensions = ArrayUtil.copyOf(configuration.extensions());

    // Sorts by negated length, so longer extensions come first; Arrays.sort on objects is stable,
    // so extensions of equal length keep their configured order.
    Arrays.sort(extensions, Comparator.comparing(el -> -el.length()));

    myExtensions = extensions;
    final PsiFile placeFile = place.getContainingFile();
    // During completion the place sits in a copied file, so the original file is used to get a
    // real virtual file and module.
    PsiFile originalFile = placeFile.getOriginalFile();

    // Maps a completion-copy element back to the real one; when there is none, the original file
    // stands in as the module candidate.
    PsiElement originalElement = CompletionUtil.getOriginalElement(place);
    if (originalElement == null) {
      originalElement = originalFile;
    }

    // Uses the original element if it is itself an external module, else the external module
    // around the place, else the whole original file.
    myPlaceModule = ES6PsiUtil.isExternalModule(originalElement) ?
                    originalElement : ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(place), originalFile);

    myPlace = place;
    myPlaceFile = originalFile.getVirtualFile();
    myElementToImport = configuration.getElementToImport();
    myFileToImport = configuration.getFileToImport();
  }

  /**
   * Reports at most one root-relative name; returns false only when the processor asks to stop.
   */
  protected boolean processRootPaths(final Processor<? super JSModuleNameInfo> processor,
                                     final @NotNull VirtualFile moduleFileOrDirectory,
                                     final @NotNull VirtualFile resolvedModuleFile) {
    final String rootPath = getPathRelativeToRoots(moduleFileOrDirectory);
    if (rootPath != null) {
      if (!processor.process(createModuleNameInfo(rootPath, moduleFileOrDirectory, resolvedModuleFile))) {
        return false;
      }
    }
    return true;
  }

  protected final @NotNull JSModuleNameInfo createModuleNameInfo(final @NotNull String rootPath,
                                                                 final @NotNull VirtualFile moduleFileOrDirectory,
                                                                 final @NotNull VirtualFile resolvedModuleFile) {
    return createModuleNameInfo(rootPath, moduleFileOrDirectory, resolvedModuleFile, myConfiguration.getPathSettings());
  }

  protected final @NotNull JSModuleNameInfo createModuleNameInfo(final @NotNull String rootPath,
                                                                 final @NotNull VirtualFile moduleFileOrDirectory,
                                                                 final @NotNull VirtualFile resolvedModuleFile,
                                                                 final @NotNull JSModuleNameInfo.ExtensionSettings pathSettings) {
    return new JSModuleNameInfoImpl(rootPath, moduleFileOrDirectory, resolvedModuleFile, myPlace, myExtensions, pathSettings);
  }

  /**
   * Order matters: symlinked-package names, then package directories above the target, then the
   * target itself. Each stage ends the method as soon as the processor stops.
   */
  protected final void processDirectModuleNames(final boolean checkNodeResolution,
                                                final @NotNull Processor<JSModuleNameInfo> processor) {
    if (checkNodeResolution) {
      if (useNodeResolution()) {
        if (!processForNodeResolutionSymlinks(processor)) return;
        if (!processModuleFileWithNodeResolution(processor)) {
          return;
        }
      }
    }

    // Always reached unless the processor stopped, so the target file itself is offered even when
    // node resolution is off or checkNodeResolution is false.
    processForModuleFile(processor, myFileToImport, myFileToImport);
  }

  /**
   * Handles a target that lives in another package root, one with its own package.json, which may
   * be linked into a node_modules directory. It returns false only when the processor stops.
   */
  protected boolean processForNodeResolutionSymlinks(final @NotNull Processor<? super JSModuleNameInfo> processor) {
    // Directories, and files already under a node_modules directory, are left to the other
    // strategies.
    if (myFileToImport.isDirectory() ||
        NodeModuleUtil.hasNodeModulesDirInPath(myFileToImport, ProjectUtil.guessProjectDir(myProject))) {
      return true;
    }

    final VirtualFile placeRoot = NodeModuleUtil.getMainModuleRoot(myPlace);
    if (placeRoot == null) return true;

    // Both the place and the target must have a main module root, and the roots must differ;
    // otherwise there is no cross-package link to follow.
    final VirtualFile importRoot = NodeModuleUtil.findMainModuleRoot(myProject, myFileToImport);
    if (importRoot == null || placeRoot.equals(importRoot)) return true;

    // Without a package.json in the import root, the package name under node_modules cannot be
    // known.
    final VirtualFile importPackageJson = PackageJsonUtil.findChildPackageJsonFile(importRoot);
    if (importPackageJson == null) {
      return true;
    }

    // When the import root is itself the common ancestor, the place's package is nested inside the
    // imported one, and no symlink lookup is attempted.
    final VirtualFile commonParent = VfsUtilCore.getCommonAncestor(placeRoot, importRoot);
    if (commonParent == null || importRoot.equals(commonParent)) {
      return true;
    }

    final PackageJsonData importData = PackageJsonUtil.getOrCreateData(importPackageJson);

    // Falls back to the directory name when package.json has no "name" field.
    String importPackageName = importData.getName();
    if (importPackageName == null) {
      importPackageName = importRoot.getName();
    }

    // Only used to check that the target really lies under the import root.
    final String pathFromImportRoot = VfsUtilCore.getRelativePath(myFileToImport, importRoot);
    if (pathFromImportRoot == null) return true;

    // First tries the link in the place package's own node_modules.
    final VirtualFile placeRootNodeModules = placeRoot.findChild("node_modules");
    if (!processSymlinkForNodeModules(processor, getLinkedProject(importRoot, placeRootNodeModules, importPackageName))) return false;

    // Then tries the node_modules of the main module root that contains both packages, for example
    // a workspace root holding both as subfolders.
    final VirtualFile rootProject = NodeModuleUtil.findMainModuleRoot(myProject, commonParent);
    if (rootProject == null) return true;
    
    final VirtualFile commonRootNodeModules = rootProject.findChild("node_modules");

    return processSymlinkForNodeModules(processor, getLinkedProject(importRoot, commonRootNodeModules, importPackageName));
  }

  /**
   * A null linked project means no link was found, and nothing is reported.
   */
  private boolean processSymlinkForNodeModules(@NotNull Processor<? super JSModuleNameInfo> processor,
                                               @Nullable JSSymlinkLinkedProject linkedProject) {
    if (linkedProject == null) {
      return true;
    }

    VirtualFile importRoot = linkedProject.getImportRoot();
    // Entry files of the linked package are mapped back to their source files and offered under
    // the bare package name, but only if they resolve to the target or export the symbol.
    for (VirtualFile packageResolveFile : resolveFileAsNpmPackage(linkedProject.getLinkedPackage())) {
      if (packageResolveFile != null) {
        VirtualFile sourceFile = linkedProject.getSourceFileByLinkedFile(packageResolveFile);
        if (sourceFile != null && checkSymbolAndGetFile(sourceFile) != null) {
          if (!processor.process(createModuleNameInfo(linkedProject.getPackageName(), importRoot, sourceFile))) {
            return false;
          }
        }
      }
    }

    // Then offers deeper paths through the link, going from just below the import root down to the
    // target file, so shorter specifiers come first.
    return processHierarchy(importRoot, (candidate, resolvedFile) -> {
      String path = linkedProject.getLinkedPath(candidate);
      if (path == null) {
        return true;
      }

      return processor.process(createModuleNameInfo(path, candidate, resolvedFile));
    });
  }

  /**
   * Covers package directories above the target, such as a folder whose package.json main points
   * at the target file.
   */
  private boolean processModuleFileWithNodeResolution(final @NotNull Processor<JSModuleNameInfo> processor) {
    final VirtualFile importDirectory = myFileToImport.getParent();
    // The content root bounds the upward walk; it may be null, and then only the place directory
    // or the filesystem top stops the walk.
    final VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(importDirectory);

    // When the place file lies strictly inside the target's directory, no parent-directory names
    // are offered.
    if (VfsUtilCore.isAncestor(importDirectory, myPlaceFile, true)) {
      return true;
    }

    final VirtualFile placeDirectory = myPlaceFile.getParent();
    if (placeDirectory == null) return true;


    if (!iterateParentDirectoriesForNodeResolution(processor, importDirectory, placeDirectory, sourceRoot)) return false;

    return true;
  }

  /**
   * Walks upward from the target's directory and reports every directory that resolves, as a
   * package, to the target or to a file exporting the symbol. For example, with target
   * /r/pkg/lib/a.js, place /r/app/x.js and content root /r, it checks /r/pkg/lib and then /r/pkg,
   * and stops at /r.
   */
  private boolean iterateParentDirectoriesForNodeResolution(final @NotNull Processor<JSModuleNameInfo> processor,
                                                            @NotNull VirtualFile toIterateDirectory,
                                                            final @NotNull VirtualFile placeDirectory,
                                                            final @Nullable VirtualFile sourceRoot) {
    while (
      toIterateDirectory != null &&
      !(sourceRoot != null && sourceRoot.equals(toIterateDirectory)) &&
      !toIterateDirectory.equals(placeDirectory)
      ) {
      // Returns the file the directory resolves to, or null when it resolves neither to the target
      // nor to a file exporting the symbol.
      VirtualFile resolvedModuleFile = checkSymbolAndGetFile(toIterateDirectory);
      if (resolvedModuleFile != null) {
        if (!processForModuleFile(processor, toIterateDirectory, resolvedModuleFile)) {
          return false;
        }
      }
      toIterateDirectory = toIterateDirectory.getParent();
    }
    return true;
  }

  /**
   * Produces, in order: contributor names, an optional root-relative name and then a relative path
   * from the place file.
   */
  private boolean processForModuleFile(@NotNull Processor<JSModuleNameInfo> processor, VirtualFile moduleFileOrDirectory, VirtualFile resolvedModuleFile) {
    if (!processContributorsForModuleFile(processor, moduleFileOrDirectory, resolvedModuleFile)) return false;

    // Root paths are only considered when the configuration enables them.
    if (myConfiguration.isProcessRootPaths() && !processRootPaths(processor, moduleFileOrDirectory, resolvedModuleFile)) {
      return false;
    }

    String externalModuleName;
    // Null when no relative path exists between the two files. The fallback then uses the target
    // file itself, or its bare name, and both files reported become the target.
    final String relativePath = VfsUtilCore.findRelativePath(myPlaceFile, moduleFileOrDirectory, '/');

    if (relativePath != null) {
      externalModuleName = relativePath;
    }
    else {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, myFileToImport, '/');
      if (externalModuleName == null) {
        externalModuleName = myFileToImport.getName();
      }
      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }

    // Makes the name explicitly relative; "lib/a.js" becomes "./lib/a.js", while "../x/a.js" is
    // kept as is.
    if (!(externalModuleName.startsWith(".") || externalModuleName.startsWith(File.separator))) {
      externalModuleName = "./" + externalModuleName;
    }


    return processor.process(createModuleNameInfo(externalModuleName, moduleFileOrDirectory, resolvedModuleFile));
  }

  /**
   * Asks every contributor that applies to the place, in their sorted order; null or invalid
   * results are skipped, and the method stops at the first processor refusal.
   */
  private boolean processContributorsForModuleFile(final @NotNull Processor<JSModuleNameInfo> processor,
                                                   final @NotNull VirtualFile moduleFileOrDirectory,
                                                   final @NotNull VirtualFile resolvedModuleFile) {
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      if (contributor.isApplicable(myPlace)) {
        final JSModuleNameInfo contributorModulePath = contributor.getModuleInfo(
          myConfiguration,
          moduleFileOrDirectory, resolvedModuleFile
        );

        if (contributorModulePath != null && contributorModulePath.isValid()) {
          if (!processor.process(contributorModulePath)) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Reports the path from rootFile to the module, or failing that to the target file; if neither
   * path exists nothing is reported and the search continues.
   */
  protected boolean processPathForRoot(@NotNull Processor<? super JSModuleNameInfo> processor,
                                       @NotNull VirtualFile moduleFileOrDirectory,
                                       @NotNull VirtualFile resolvedModuleFile,
                                       @NotNull VirtualFile rootFile) {
    final String path = VfsUtilCore.findRelativePath(rootFile, moduleFileOrDirectory, '/');
    String finalPath = path;
    if (finalPath == null) {
      finalPath = VfsUtilCore.findRelativePath(rootFile, myFileToImport, '/');
    }

    if (finalPath == null) {
      return true;
    }

    return processor.process(createModuleNameInfo(finalPath, moduleFileOrDirectory, resolvedModuleFile));
  }

  /**
   * Driven by the code style setting of the place.
   */
  protected boolean useNodeResolution() {
    return JSCodeStyleSettings.isUseNodeResolution(myPlace);
  }

  /**
   * Existing imports are tried first; if one of them stops the processor, direct names are never
   * computed.
   */
  public final void processModuleNames(final @NotNull Processor<JSModuleNameInfo> processor) {
    //ignore external TypeScriptModule imports
    if (myElementToImport instanceof TypeScriptModule && ((TypeScriptModule)myElementToImport).isExternal()) return;

    if (!processExistingImports(processor)) return;

    processModuleNamesWithoutExistingImports(processor);
  }

  public void processModuleNamesWithoutExistingImports(final @NotNull Processor<JSModuleNameInfo> processor) {
    processDirectModuleNames(true, processor);
  }

  /**
   * Reuses the specifier of an existing import in the place's module that already resolves the
   * symbol, reported with EXACT extension settings. At most one such import is reported, and the
   * method returns right after it.
   */
  protected boolean processExistingImports(final @NotNull Processor<? super JSModuleNameInfo> processor) {
    // Only applies when enabled and when the element to import is a JavaScript element that can be
    // resolved by symbol.
    if (!myConfiguration.useExistingImports() || !(myElementToImport instanceof JSElement)) {
      return true;
    }

    final VirtualFile elementToExportFile = myElementToImport.getContainingFile().getVirtualFile();
    // An import is reused only if it points to a library file exactly when the element's own file
    // is a library file.
    final boolean isLibraryFile = JSLibraryUtil.isProbableLibraryFile(elementToExportFile, myProject);

    final List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(myPlaceModule);
    final Set<PsiElement> visitedModules = new THashSet<>();
    for (ES6ImportDeclaration declaration : declarations) {
      final ES6FromClause clause = declaration.getFromClause();
      final Collection<PsiElement> objects = clause == null ? Collections.<PsiElement>emptyList() : clause.resolveReferencedElements();

      for (PsiElement object : objects) {
        // A module already seen in an earlier declaration ends the scan of this declaration's
        // targets.
        if (!visitedModules.add(object)) {
          break;
        }

        if (object instanceof JSFile) {
          VirtualFile virtualFile = ((JSFile)object).getVirtualFile();

          if (virtualFile == null) {
            continue;
          }

          // A target whose library status differs from the element's file disqualifies the rest of
          // this declaration.
          if (JSLibraryUtil.isProbableLibraryFile(virtualFile, myProject) != isLibraryFile) {
            break;
          }

          ResolveResult result = ES6CreateImportUtil.resolveSymbolInModule((JSElement)myElementToImport, myPlace, (JSFile)object);
          if (result != null) {
            // The from-clause text is unquoted, so an import written as "'./util'" yields
            // "./util".
            String path = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
            return processor.process(createModuleNameInfo(path, virtualFile, virtualFile, JSModuleNameInfo.ExtensionSettings.EXACT));
          }
        }
      }
    }

    return true;
  }

  /**
   * Builds a processor that stores the first valid, non-excluded name in ref and stops the search.
   * Excluded names are matched exactly, and names containing "*" are also used as glob patterns.
   */
  public static @NotNull Processor<JSModuleNameInfo> createSearchProcessor(@NotNull Ref<? super JSModuleNameInfo> ref,
                                                                           String @NotNull [] excludedNames) {
    final boolean hasExcludedNames = excludedNames.length > 0;
    final Set<String> excludedNamesSet = hasExcludedNames ? new HashSet<>() : Collections.emptySet();
    final Collection<String> excludePatterns = hasExcludedNames ? new SmartList<>() : Collections.emptyList();

    for (String name : excludedNames) {
      excludedNamesSet.add(name);

      if (name.contains("*")) {
        excludePatterns.add(name);
      }
    }
    // Only names with a "*" become glob patterns; the rest are matched exactly.
    final PathMatcher matcher = TypeScriptConfigUtil.getPathMatcher(excludePatterns);

    return info -> {
      // Invalid or excluded names are skipped by returning true, so the search goes on.
      if (!info.isValid() || hasExcludedNames && isExcludedName(excludedNamesSet, matcher, info)) {
        return true;
      }

      // A second accepted name means some caller ignored the false returned earlier; the error is
      // logged and the search stops again.
      if (ref.get() != null) {
        LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
        return false;
      }

      ref.set(info);
      return false;
    };
  }

  /**
   * Exact matches win first; glob matching is tried only when a matcher exists.
   */
  public static boolean isExcludedName(@NotNull Set<String> excludedNames,
                                       @Nullable PathMatcher matcher,
                                       @NotNull JSModuleNameInfo info) {
    String path = info.getModuleName();
    if (excludedNames.contains(path)) {
      return true;
    }

    // Names with "*" or ":" are not turned into a Path, so they are never excluded by glob.
    if (matcher == null || path.contains("*") || path.contains(":")) {
      return false;
    }

    // A name that is not a valid path is logged and treated as not excluded.
    try {
      return matcher.matches(Paths.get(path));
    }
    catch (InvalidPathException e) {
      LOGGER.warn(e);
    }

    return false;
  }

  /**
   * Returns the concrete file that a file or package directory stands for, if it is the target or
   * exports the element; otherwise null.
   */
  protected final @Nullable VirtualFile checkSymbolAndGetFile(final @NotNull VirtualFile moduleFileOrDirectory) {
    if (moduleFileOrDirectory.equals(myFileToImport)) {
      return moduleFileOrDirectory;
    }

    Collection<VirtualFile> resolvedFiles = Collections.singleton(moduleFileOrDirectory);
    // A directory is resolved like an npm package, which can yield no file, and then null is
    // returned.
    if (moduleFileOrDirectory.isDirectory()) {
      resolvedFiles = resolveFileAsNpmPackage(moduleFileOrDirectory);
    }

    if (resolvedFiles.isEmpty()) {
      return null;

    }

    // An exact hit on the target file is preferred over any symbol check.
    VirtualFile candidate = resolvedFiles.stream().filter(el -> el.equals(myFileToImport)).findAny().orElse(null);
    if (candidate != null) {
      return candidate;
    }

    // Without an element there is no symbol to look for, so only exact file matches count.
    if (myElementToImport == null) {
      return null;
    }

    for (VirtualFile resolvedFile : resolvedFiles) {
      if (ES6CreateImportUtil.checkSymbolInFile(myProject, resolvedFile, myElementToImport, myPlace)) {
        return resolvedFile;
      }
    }

    return null;
  }

  /**
   * Returns an empty list when the directory does not resolve, otherwise a one-element list.
   */
  protected @NotNull Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile moduleFileOrDirectory) {
    return ContainerUtil.createMaybeSingletonList(
      resolveAsNpmPackage(moduleFileOrDirectory, myElementToImport == null ? myPlace : myElementToImport)
    );
  }

  /**
   * Uses the TypeScript node resolution processor when the context is TypeScript, else the plain
   * Node one.
   */
  private static @Nullable VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile, @NotNull PsiElement context) {
    NodeModuleDirectorySearchProcessor processor = DialectDetector.isTypeScript(context)
                                                   ? TypeScriptNodeReference.TS_PROCESSOR
                                                   : NodeModuleDirectorySearchProcessor.PROCESSOR;

    return JSExactFileReference.resolveForNpmPackages(pathFile, processor);
  }

  /**
   * The first root that yields a path wins, in this order: web resource directories, a jsconfig
   * baseUrl, the module's source roots, then the place file's content root.
   */
  private @Nullable String getPathRelativeToRoots(final @NotNull VirtualFile moduleFile) {
    final WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);
    if (pathsConfiguration != null) {
      final String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) {
        return path;
      }
    }

    final TypeScriptConfig jsConfig = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile(), true);
    // Only a jsconfig counts here; a tsconfig baseUrl is not used by this method.
    if (jsConfig != null && jsConfig.isJSConfig()) {
      VirtualFile url = jsConfig.getBaseUrl();
      if (url != null) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, Collections.singleton(url), false);
        if (path != null) {
          return path;
        }
      }
    }

    final Module module = ModuleUtilCore.findModuleForPsiElement(myPlace);
    if (module != null) {
      final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      final VirtualFile[] sourceRoots = rootManager.getSourceRoots();
      if (sourceRoots.length > 0) {
        final String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, ContainerUtil.newArrayList(sourceRoots), false);
        if (path != null) {
          return path;
        }
      }
    }

    // Last fallback, which may still give null when the place file has no content root or no
    // relative path exists.
    final VirtualFile contentRoot = ProjectRootManager.getInstance(myProject).getFileIndex().getContentRootForFile(myPlaceFile);
    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }


  protected final @Nullable NodeModuleUtil.NodeModuleStructure getNodeModuleStructureForImportedFile() {
    return NodeModuleUtil.getNodeModuleStructure(myProject, myFileToImport);
  }

  protected @NotNull JSModuleNameInfo createNodeModuleNameInfo(final @NotNull NodeModuleUtil.NodeModuleStructure structure,
                                                               final @NotNull VirtualFile moduleOrFileToImport,
                                                               final @NotNull VirtualFile resolvedFile) {
    final String path = getNodeModulePath(structure.moduleDirectory, structure.directoryToCalcModuleName, moduleOrFileToImport);
    return createModuleNameInfo(path, moduleOrFileToImport, resolvedFile);
  }

  /**
   * Turns one mapping target of a path substitution into a module name for the target, or null. An
   * exact substitution returns its pattern unchanged; a wildcard substitution fills in the matched
   * part.
   */
  protected @Nullable JSModuleNameInfo getModuleNameForMapping(@NotNull VirtualFile baseUrl,
                                                               @NotNull JSModulePathSubstitution substitution,
                                                               @NotNull String mapping) {
    String pattern = substitution.getPattern();
    if (StringUtil.isEmpty(pattern)) {
      return null;
    }

    if ("*".equals(pattern) && ("*".equals(mapping) || "./*".equals(mapping))) {
      return null;
    }

    mapping = FileUtil.toSystemIndependentName(mapping);

    if (mapping.isEmpty()) {
      return null;
    }

    final VirtualFile placeDirectory = myPlaceFile.getParent();

    // Exact pattern: the mapping must resolve (with extensions tried) to a file or directory that
    // is, or contains, the target and resolves to it or to the symbol.
    if (substitution.isExact()) {
      final VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);

      if (pathFile != null) {
        VirtualFile file = isFromNestedDirectory(pathFile, myFileToImport) ? checkSymbolAndGetFile(pathFile) : null;

        if (file == null) {
          return null;
        }

        // An index file in the place's own directory is left to relative imports.
        if (Objects.equals(placeDirectory, file.getParent()) &&
            isIndexFile(file)) {
          return null;
        }

        // Rejected when the resolved file's import graph already contains the place file.
        if (checkCircularDependency(file)) return null;

        return createModuleNameInfo(pattern, pathFile, file, JSModuleNameInfo.ExtensionSettings.EXACT);
      }

      return null;
    }

    // For wildcard patterns, searching starts at the mapping's prefix directory under baseUrl, or
    // at baseUrl itself when there is no prefix.
    VirtualFile startDirectory = baseUrl;
    String pathPrefix = substitution.getPathPrefix(mapping);
    if (pathPrefix != null) {
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, pathPrefix);
    }

    if (startDirectory == null) {
      return null;
    }

    // Empty when the target is not below the start directory, so this mapping cannot name it.
    List<VirtualFile> parents = collectParents(myFileToImport, startDirectory);
    if (parents.isEmpty()) return null;

    // When the place is also under the start directory and the configuration prefers relative
    // paths for the same mapping, no mapped name is produced.
    if (myConfiguration.relativeForSamePathMappings() && isPlaceFromSamePaths(startDirectory)) {
      return null;
    }

    final String partOfString = substitution.getMappedString(mapping);

    // Goes top-down from just below the start directory, so the first match gives the shortest
    // mapped name.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      if (pathFile.equals(placeDirectory)) {
        continue;
      }

      // Stops at a node_modules/@types directory unless the pattern itself targets "@types/".
      if (NodeModuleUtil.isTypesDir(pathFile) &&
          NodeModuleUtil.isNodeModules(pathFile.getParent()) &&
          !pattern.contains("@types/")) {
        return null;
      }

      // Empty only for the start directory itself, which has nothing to match against the
      // wildcard.
      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, pathFile, '/');
      if (StringUtil.isEmpty(stringToCheckPattern)) {
        continue;
      }

      JSModulePattern pathSubstitution = JSPathMappingsUtil.createPatternForString(partOfString, substitution.canStartWith());
      // When a prefix was split off, a leading "/" is added before matching the relative path
      // against the mapped pattern.
      Pair<JSModulePattern, String> matchedStar = JSPathMappingsUtil.findMaxElementByPaths((pathPrefix != null ? "/" : "") +
                                                                                           stringToCheckPattern,
                                                                                           ContainerUtil.createMaybeSingletonList(
                                                                                             pathSubstitution));
      if (matchedStar == null) {
        continue;
      }

      VirtualFile file = checkSymbolAndGetFile(pathFile);
      if (file != null) {
        // The matched wildcard part is substituted back into the pattern, for example to form the
        // specifier "@app/" plus the matched remainder.
        return createModuleNameInfo(substitution.applyPattern(matchedStar.second), pathFile, file, myConfiguration.getPathSettings());
      }
    }

    return null;
  }

  /**
   * Builds the export view of the resolved file under the configured tsconfig and checks whether
   * its import graph reaches the place file.
   */
  private boolean checkCircularDependency(@NotNull VirtualFile resolvedModuleFile) {
    TypeScriptFileExportsImpl exports = TypeScriptFileExportsImpl.create(myProject, myConfiguration.getTsConfig(), resolvedModuleFile);
    return new TypeScriptImportGraph(exports).containsFile(myPlaceFile);
  }

  /**
   * Any name beginning with "index.", such as "index.ts" or "index.d.ts".
   */
  private static boolean isIndexFile(@NotNull VirtualFile file) {
    return file.getName().startsWith("index.");
  }

  /**
   * Strict ancestry: the start directory must contain the place file.
   */
  private boolean isPlaceFromSamePaths(@NotNull VirtualFile startDirectory) {
    return VfsUtilCore.isAncestor(startDirectory, myPlaceFile, true);
  }

  /**
   * A mapping that already ends with a known extension is resolved as is. Otherwise, for "lib/a"
   * with [".d.ts", ".ts"], it tries lib/a.d.ts, then lib/a.ts, then plain lib/a, such as a
   * directory.
   */
  private @Nullable VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    if (JSFileReference.findExtension(mapping, myExtensions) != null) {
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }
    for (String extension : myExtensions) {
      VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
      if (possibleFile != null) {
        return possibleFile;
      }
    }
    return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
  }

  /**
   * True when the two files are equal or when dstFile lies under parentFile's directory; a plain
   * file is replaced by its parent first.
   */
  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    if (parentFile.equals(dstFile)) {
      return true;
    }
    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }
    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  /**
   * Returns true when the target is not part of a node module structure; false when the subclass
   * stopped. Otherwise it returns whether the place file has a node_modules directory in its path.
   */
  protected final boolean processModuleNameUsingNodeModules(final @NotNull Processor<JSModuleNameInfo> processor) {
    NodeModuleUtil.NodeModuleStructure nodeModuleStructure = getNodeModuleStructureForImportedFile();
    if (nodeModuleStructure != null) {
      if (!processModuleUsingNodeModules(processor, nodeModuleStructure)) return false;
    }
    else {
      return true;
    }

    return NodeModuleUtil.hasNodeModulesDirInPath(myPlaceFile, null);
  }

  protected abstract boolean processModuleUsingNodeModules(final @NotNull Processor<JSModuleNameInfo> processor,
                                                           final @NotNull NodeModuleUtil.NodeModuleStructure nodeModuleStructure);

  protected static @Nullable String getNodeModulePath(@NotNull VirtualFile moduleDirectory,
                                                      @NotNull VirtualFile directoryToCalcModuleName,
                                                      @NotNull VirtualFile moduleOrFileToImport) {
    String path = VfsUtilCore.findRelativePath(directoryToCalcModuleName, moduleOrFileToImport, '/');

    if (path != null && NodeModuleUtil.isTypesDir(directoryToCalcModuleName)) {
      String name = moduleDirectory.getName();

      if (!path.startsWith(name)) {
        return path;
      }

      // A name with no "__", or one that starts with "__", is not treated as a scoped types name.
      int separatorIndex = name.indexOf("__");

      if (separatorIndex <= 0) {
        return path;
      }

      String convertedName = ES6CreateImportUtil.convertScopedTypesName(name);

      if (convertedName.equals(name)) {
        return path;
      }

      // Keeps everything after the folder name, including its leading "/".
      String subPath = path.substring(name.length());

      return convertedName + subPath;
    }

    return path;
  }

  /**
   * Offers each file and directory from just below parentToStop down to the target, top-down;
   * nothing is offered when parentToStop is not an ancestor.
   */
  protected boolean processHierarchy(@NotNull VirtualFile parentToStop,
                                     @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> parentFileProcessor) {
    List<VirtualFile> parents = collectParents(myFileToImport, parentToStop);

    return processElements(ContainerUtil.reverse(parents), parentFileProcessor);
  }

  /**
   * Skips entries that resolve neither to the target nor to the symbol, and stops at the first
   * false from fileProcessor; cancellation is checked on each entry.
   */
  protected boolean processElements(@NotNull List<VirtualFile> elementsToProcess,
                                    @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> fileProcessor) {
    for (VirtualFile current : elementsToProcess) {
      ProgressManager.checkCanceled();

      VirtualFile resolved = checkSymbolAndGetFile(current);
      if (resolved == null) {
        continue;
      }

      if (!fileProcessor.fun(current, resolved)) {
        return false;
      }
    }

    return true;
  }

  /**
   * For dst /a/b/c.ts and stop /a, returns [/a/b/c.ts, /a/b]. The stop directory itself is
   * excluded, and the result is empty when stop is not a proper ancestor.
   */
  protected static @NotNull List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile parentToStop) {
    final List<VirtualFile> parents = ContainerUtil.newArrayList(dstFile);
    VirtualFile current = dstFile.getParent();
    boolean find = false;
    while (current != null) {
      ProgressManager.checkCanceled();
      if (parentToStop.equals(current)) {
        find = true;
        break;
      }
      parents.add(current);
      current = current.getParent();
    }
    // Reaching the filesystem top without meeting the stop directory means the target is outside
    // it.
    if (!find) {
      return ContainerUtil.emptyList();
    }
    return parents;
  }

  /**
   * Null unless node_modules/packageName is a link that resolves to importRoot.
   */
  protected @Nullable JSSymlinkLinkedProject getLinkedProject(@NotNull VirtualFile importRoot,
                                                              @Nullable VirtualFile nodeModules,
                                                              @Nullable String packageName) {
    final VirtualFile linkedPackage = getLinkedPackage(importRoot, nodeModules, packageName);
    if (linkedPackage == null) {
      return null;
    }

    return new JSSymlinkLinkedProject(importRoot, linkedPackage, packageName);
  }

  public final @Nullable JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull VirtualFile baseUrl,
                                                                    @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    return resolveMappingsForBaseUrl(Collections.singleton(baseUrl), mappings);
  }

  /**
   * Tries every non-empty mapping target of every substitution against every base URL and keeps
   * the best candidate according to shouldUseNewMapping. Returns null when path mappings are
   * disabled or nothing matches.
   */
  public final @Nullable JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                                    @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    if (!myConfiguration.usePathMappings()) {
      return null;
    }

    JSModuleNameInfo currentInfo = null;
    String currentMapping = null;

    for (JSModulePathSubstitution substitution : mappings) {
      for (String mapping : substitution.getMappings()) {
        if (StringUtil.isEmpty(mapping)) {
          continue;
        }

        for (VirtualFile baseUrl : baseUrls) {
          JSModuleNameInfo possibleMapping = getModuleNameForMapping(baseUrl, substitution, mapping);
          if (possibleMapping != null && shouldUseNewMapping(currentInfo, currentMapping, possibleMapping, mapping)) {
            currentInfo = possibleMapping;
            currentMapping = mapping;
          }
        }
      }
    }

    return currentInfo;
  }

  /**
   * Decides whether the new candidate replaces the current best. A name nested under the other's
   * name loses; otherwise a mapping that extends the other one wins, for example "src/lib" over
   * "src". Failing both, the shorter module name wins, and on equal length the old candidate is
   * kept.
   */
  private static boolean shouldUseNewMapping(@Nullable JSModuleNameInfo oldInfo, @Nullable String oldMapping,
                                             @NotNull JSModuleNameInfo newInfo, @NotNull String newMapping) {
    if (oldInfo == null || oldMapping == null) {
      return true;
    }

    String oldInfoPath = oldInfo.getModuleName();
    String newInfoPath = newInfo.getModuleName();

    // The nesting and prefix rules only compare candidates that come from different mapping
    // strings.
    if (!oldMapping.equals(newMapping)) {
      if (newInfoPath.startsWith(oldInfoPath + "/")) {
        return false;
      }

      if (oldInfoPath.startsWith(newInfoPath + "/")) {
        return true;
      }

      if (oldMapping.startsWith(newMapping)) {
        return false;
      }

      if (newMapping.startsWith(oldMapping)) {
        return true;
      }
    }

    // For "~/y" against "@a/x/y", the shorter "~/y" is chosen.
    return oldInfoPath.length() > newInfoPath.length();
  }

  /**
   * Finds the entry for packageName inside nodeModules and accepts it only when it is a link whose
   * canonical target is importRoot.
   */
  protected static @Nullable VirtualFile getLinkedPackage(@NotNull VirtualFile importRoot,
                                                          @Nullable VirtualFile nodeModules,
                                                          @Nullable String packageName) {
    if (packageName == null || nodeModules == null) {
      return null;
    }

    VirtualFile linkedPackage = nodeModules.findFileByRelativePath(packageName);
    // The entry must exist and must not be the import root itself, since a real package folder in
    // place is not a link.
    if (linkedPackage == null || importRoot.equals(linkedPackage)) {
      return null;
    }

    // Comparing the canonical file follows the symlink, so the entry must point back at the import
    // root.
    if (!Objects.equals(linkedPackage.getCanonicalFile(), importRoot)) {
      return null;
    }

    return linkedPackage;
  }
}
