/*
 * Produces candidate module specifiers for importing a target file, and optionally one symbol in
 * it, into a place, and hands each candidate as a JSModuleNameInfo to a caller-supplied Processor
 * that returns false to stop the search. processModuleNames first reuses the specifier of an
 * existing import that already reaches the symbol. It then runs processDirectModuleNames, which
 * under node resolution tries packages linked into node_modules and parent directories that
 * resolve to the target. Next come module reference contributors, root-relative paths and a
 * "./"-prefixed relative path. Subclasses chosen by createBuilder add node_modules handling, and
 * resolveMappingsForBaseUrl picks the best path-mapping specifier. Each step returns false as soon
 * as the processor does, so callers must pass that result on.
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
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import gnu.trove.THashSet;

import java.io.File;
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
 * Subclasses supply processModuleUsingNodeModules. All shared state is final and set from the
 * configuration in the constructor, so one builder describes exactly one place and one target
 * file.
 */
public abstract class JSImportPathBuilder {

  /**
   * Used only by the search processors, to report a processor that was called again after it had
   * asked to stop.
   */
  private static final Logger LOGGER = Logger.getInstance(JSImportPathBuilder.class);

  /**
   * Null means a whole module is imported or re-exported. checkSymbolAndGetFile then accepts only
   * the target file itself and skips any symbol lookup.
   */
  @Nullable
  protected final PsiElement myElementToImport;
  @NotNull
  protected final PsiElement myPlace;
  @NotNull
  protected final VirtualFile myPlaceFile;
  @NotNull
  protected final VirtualFile myFileToImport;
  @NotNull
  protected final Project myProject;
  /**
   * The external module that encloses the place, or the place's original file;
   * processExistingImports reads the import declarations from here.
   */
  @NotNull
  protected final PsiElement myPlaceModule;
  /**
   * Ordered longest first, so getPossibleFileWithExtension tries ".d.ts" (5 chars) before ".ts" (3
   * chars) when both are configured.
   */
  private final String @NotNull [] myExtensions;
  @NotNull
  protected final JSImportPathConfiguration myConfiguration;

  protected JSImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    myConfiguration = configuration;
    final PsiElement place = myConfiguration.getPlace();
    myProject = place.getProject();
    final String[] extensions = ArrayUtil.copyOf(configuration.extensions());
    // The negated length turns the natural ascending comparison into descending order by length.
    Arrays.sort(extensions, Comparator.comparing(el -> -el.length()));
    myExtensions = extensions;
    // During completion the place can sit in a copy of the file; the original file supplies the
    // real virtual file and module.
    final PsiFile originalFile = place.getContainingFile().getOriginalFile();
    PsiElement originalElement = CompletionUtil.getOriginalElement(place);
    if (originalElement == null) {
      originalElement = originalFile;
    }
    // An original element that is itself an external module is used as is. Otherwise the nearest
    // external module around the place is used, and when there is none, the original file.
    PsiElement placeModule = ES6PsiUtil.isExternalModule(originalElement) ? originalElement : ObjectUtils.coalesce(
      ES6PsiUtil.findExternalModule(place), originalFile);
    myPlaceModule = placeModule;
    myPlace = place;
    myPlaceFile = originalFile.getVirtualFile();
    myElementToImport = configuration.getElementToImport();
    myFileToImport = configuration.getFileToImport();
  }

  /**
   * Picks the dialect-specific builder: a TypeScript place gets TypeScriptImportPathBuilder; a
   * non-TypeScript place importing a TypeScript element gets TypeScriptInES6ImportPathBuilder;
   * everything else gets JSAnyModuleImportPathBuilder.
   */
  @NotNull
  public static JSImportPathBuilder createBuilder(@NotNull JSImportPathConfiguration configuration) {
    PsiElement place = configuration.getPlace();
    if (DialectDetector.isTypeScript(place)) {
      return new TypeScriptImportPathBuilder(configuration);
    } else {
      PsiElement elementToImport = configuration.getElementToImport();
      if (elementToImport != null && DialectDetector.isTypeScript(elementToImport)) {
        return new TypeScriptInES6ImportPathBuilder(configuration);
      }
    }

    return new JSAnyModuleImportPathBuilder(configuration);
  }

  /**
   * Yields one info whose specifier is the path relative to the first root that
   * getPathRelativeToRoots finds for the module, or null when no root contains it.
   */
  @Nullable
  protected JSModuleNameInfo processRootPaths(@NotNull final VirtualFile moduleFileOrDirectory, @NotNull final VirtualFile resolvedModuleFile) {
    String rootPath = getPathRelativeToRoots(moduleFileOrDirectory);
    if (rootPath != null) {
      return createModuleNameInfo(rootPath, moduleFileOrDirectory, resolvedModuleFile);
    }

    return null;
  }

  @NotNull
  protected JSModuleNameInfo createModuleNameInfo(@NotNull String rootPath, @NotNull VirtualFile moduleFile, @NotNull VirtualFile file) {
    // Every info carries the sorted extensions and the forceExtension flag, so the info alone
    // decides how the extension appears in the final specifier.
    return new JSModuleNameInfoImpl(rootPath, moduleFile, file, myPlace, myExtensions, myConfiguration.forceExtension());
  }

  /**
   * Order matters: candidates from symlinked packages and from parent directories reach the
   * processor before the plain module-file candidates. Any false from the processor ends the whole
   * run.
   */
  protected final void processDirectModuleNames(final boolean checkNodeResolution,
                                                @NotNull Processor<JSModuleNameInfo> processor) {
    if (checkNodeResolution && useNodeResolution()) {
      if (!processForNodeResolutionSymlinks(processor)) return;
      if (!processModuleFileWithNodeResolution(processor)) return;
    }
    // Runs whenever the earlier steps did not stop, even when checkNodeResolution is false.
    processForModuleFile(processor, myFileToImport, myFileToImport);
  }

  /**
   * Handles a target inside another package root that the place's package reaches through
   * node_modules. It tries the node_modules of the place's root and then that of the main root
   * above both packages. Every case that cannot apply returns true, so the search goes on.
   */
  protected boolean processForNodeResolutionSymlinks(@NotNull Processor<? super JSModuleNameInfo> processor) {
    // Directories and files that already lie under node_modules are left to the other steps.
    if (myFileToImport.isDirectory() ||
        NodeModuleUtil.hasNodeModulesDirInPath(myFileToImport, ProjectUtil.guessProjectDir(myProject))) {
      return true;
    }
    VirtualFile placeRoot = NodeModuleUtil.getMainModuleRoot(myPlace);
    if (placeRoot == null) {
      return true;
    }
    VirtualFile importRoot = NodeModuleUtil.findMainModuleRoot(myProject, myFileToImport);
    // A target in the place's own package needs no linked-package specifier.
    if (importRoot == null || placeRoot.equals(importRoot)) {
      return true;
    }
    VirtualFile importPackageJson = PackageJsonUtil.findChildPackageJsonFile(importRoot);
    if (importPackageJson == null) {
      return true;
    }

    VirtualFile commonParent = VfsUtilCore.getCommonAncestor(placeRoot, importRoot);
    // If the import root is itself an ancestor of the place root, no sibling package is linked and
    // nothing is reported.
    if (commonParent == null || importRoot.equals(commonParent)) {
      return true;
    }
    PackageJsonData importData = PackageJsonUtil.getOrCreateData(importPackageJson);
    String importPackageName = importData.getName();
    if (importPackageName == null) {
      // Without a "name" field in package.json, the directory name of the import root stands in as
      // the package name.
      importPackageName = importRoot.getName();
    }
    String pathFromImportRoot = VfsUtilCore.getRelativePath(myFileToImport, importRoot);
    if (pathFromImportRoot == null) {
      return true;
    }

    // The place root's own node_modules is tried first. The node_modules of the main root over the
    // common ancestor is tried only if the first search did not stop.
    VirtualFile placeRootNodeModules = placeRoot.findChild("node_modules");
    if (!processSymlinkForNodeModules(processor,
                                      getLinkedProject(importRoot, placeRootNodeModules, importPackageName))) {
      return false;
    }

    VirtualFile rootProject = NodeModuleUtil.findMainModuleRoot(myProject, commonParent);
    if (rootProject == null) {
      return true;
    }

    VirtualFile commonRootNodeModules = rootProject.findChild("node_modules");
    return processSymlinkForNodeModules(processor,
                                        getLinkedProject(importRoot, commonRootNodeModules, importPackageName));
  }

  /**
   * First reports the package name itself when the linked package's entry file maps back to a
   * source file that is the target or exports the symbol. Then it reports deep paths for every
   * directory from the import root down to the target.
   */
  private boolean processSymlinkForNodeModules(@NotNull Processor<? super JSModuleNameInfo> processor,
                                               @Nullable JSSymlinkLinkedProject linkedProject) {
    if (linkedProject == null) {
      return true;
    }

    VirtualFile importRoot = linkedProject.getImportRoot();
    for (VirtualFile packageResolveFile : resolveFileAsNpmPackage(linkedProject.getLinkedPackage())) {
      if (packageResolveFile != null) {
        // The entry file is found through the link, so it is mapped back to the real file under
        // the import root before checking it.
        final VirtualFile sourceFile = linkedProject.getSourceFileByLinkedFile(packageResolveFile);
        if (sourceFile != null &&
            checkSymbolAndGetFile(sourceFile) != null &&
            !processor.process(createModuleNameInfo(linkedProject.getPackageName(), importRoot, sourceFile))) {
          return false;
        }
      }
    }

    // processHierarchy visits outermost first. For a target /pkg/src/util/a.ts under /pkg, it
    // tries /pkg/src, then /pkg/src/util, then a.ts.
    return processHierarchy(importRoot, (candidate, resolvedFile) -> {
      String path = linkedProject.getLinkedPath(candidate);
      if (path == null) {
        return true;
      }

      return processor.process(createModuleNameInfo(path, candidate, resolvedFile));
    });
  }

  /**
   * Reports parent directories of the target that resolve to it as packages, walking up from the
   * target's directory.
   */
  private boolean processModuleFileWithNodeResolution(@NotNull Processor<JSModuleNameInfo> processor) {
    VirtualFile importDirectory = myFileToImport.getParent();
    final VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(importDirectory);
    // The walk runs only when the place file is not strictly inside the target's directory.
    if (!VfsUtilCore.isAncestor(importDirectory, myPlaceFile, true)) {
      final VirtualFile placeDirectory = myPlaceFile.getParent();
      if (placeDirectory == null) {
        return true;
      }
      if (!iterateParentDirectoriesForNodeResolution(processor, importDirectory, placeDirectory, sourceRoot)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Climbs from the target's directory and stops before the content root, or returns as soon as it
   * reaches the place's directory. For target /p/src/lib/util/x.ts, place /p/src/app/a.ts and
   * content root /p, it checks /p/src/lib/util, /p/src/lib and /p/src, then breaks at /p.
   */
  private boolean iterateParentDirectoriesForNodeResolution(@NotNull Processor<JSModuleNameInfo> processor,
                                                            @NotNull VirtualFile toIterateDirectory,
                                                            @NotNull VirtualFile placeDirectory,
                                                            @Nullable VirtualFile sourceRoot) {
    while (toIterateDirectory != null) {
      if (sourceRoot != null && sourceRoot.equals(toIterateDirectory)) {
        break;
      }
      if (toIterateDirectory.equals(placeDirectory)) {
        return true;
      }
      // A directory counts only when its package resolution yields the target or a file that
      // exports the symbol.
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
   * For one candidate module the order is: contributors first, then the root-relative path if
   * configured, then the relative path. Returns false as soon as the processor stops.
   */
  private boolean processForModuleFile(@NotNull Processor<JSModuleNameInfo> processor,
                                       VirtualFile moduleFileOrDirectory,
                                       VirtualFile resolvedModuleFile) {
    if (!processContributorsForModuleFile(processor, moduleFileOrDirectory, resolvedModuleFile)) return false;
    if (myConfiguration.isProcessRootPaths()) {
      JSModuleNameInfo rootModuleInfo = processRootPaths(moduleFileOrDirectory, resolvedModuleFile);
      if (rootModuleInfo != null) {
        if (!processor.process(rootModuleInfo)) return false;
      }
    }
    // The relative path is computed from the place file. When it cannot be formed, the target file
    // is used instead, and as a last resort its bare name. The info then points at the target
    // itself.
    String externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, moduleFileOrDirectory, '/');
    if (externalModuleName == null) {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, myFileToImport, '/');
      if (externalModuleName == null) {
        externalModuleName = myFileToImport.getName();
      }
      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }

    // Marks the path as relative, e.g. "lib/util" becomes "./lib/util". "../x" and paths that
    // start with the system separator stay unchanged.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(File.separator)) {
      externalModuleName = "./" + externalModuleName;
    }
    if (!processor.process(createModuleNameInfo(externalModuleName, moduleFileOrDirectory, resolvedModuleFile))) {
      return false;
    }

    return true;
  }

  /**
   * Contributors run in their sorted order. Only those applicable to the place are asked, and only
   * valid infos are passed on.
   */
  private boolean processContributorsForModuleFile(@NotNull final Processor<JSModuleNameInfo> processor,
                                                   @NotNull final VirtualFile moduleFileOrDirectory,
                                                   @NotNull final VirtualFile resolvedModuleFile) {
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      if (contributor.isApplicable(myPlace)) {
        final JSModuleNameInfo contributorModulePath = contributor.getModuleInfo(myConfiguration, moduleFileOrDirectory,
                                                                                 resolvedModuleFile);
        if (contributorModulePath != null && contributorModulePath.isValid()) {
          if (!processor.process(contributorModulePath)) return false;
        }
      }
    }

    return true;
  }

  /**
   * Specifier relative to rootFile, for the module or else for the target file itself. Null when
   * neither lies under rootFile.
   */
  @Nullable
  protected JSModuleNameInfo getPathForRoot(@NotNull VirtualFile moduleFileOrDirectory,
                                            @NotNull VirtualFile resolvedModuleFile,
                                            @NotNull VirtualFile rootFile) {
    String path = VfsUtilCore.findRelativePath(rootFile, moduleFileOrDirectory, '/');
    if (path == null) {
      path = VfsUtilCore.findRelativePath(rootFile, myFileToImport, '/');
    }
    if (path == null) {
      return null;
    }

    return createModuleNameInfo(path, moduleFileOrDirectory, resolvedModuleFile);
  }

  protected boolean useNodeResolution() {
    return JSCodeStyleSettings.isUseNodeResolution(myPlace);
  }

  /**
   * External TypeScript module declarations produce no candidates at all. When existing imports
   * already stopped the processor, the direct search is skipped.
   */
  public final void processModuleNames(@NotNull Processor<JSModuleNameInfo> processor) {
    if (myElementToImport instanceof TypeScriptModule && ((TypeScriptModule)myElementToImport).isExternal()) {
      return;
    }

    if (!processExistingImports(processor)) {
      return;
    }

    processModuleNamesWithoutExistingImports(processor);
  }

  public void processModuleNamesWithoutExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    processDirectModuleNames(true, processor);
  }

  /**
   * Reuses the exact specifier text of an import in the place module whose target file exports the
   * symbol. It returns the processor's answer on the first hit and true when nothing matches or
   * the feature is off.
   */
  protected boolean processExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    if (myConfiguration.useExistingImports() && myElementToImport instanceof JSElement) {
      final VirtualFile elementToExportFile = myElementToImport.getContainingFile().getVirtualFile();
      // A project file and a library file are never matched to each other, so an import of a
      // library is not reused for a project symbol.
      final boolean isLibraryFile = JSLibraryUtil.isProbableLibraryFile(elementToExportFile, myProject);
      final List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(myPlaceModule);
      final Set<PsiElement> visitedModules = new THashSet<>();
      for (ES6ImportDeclaration declaration : declarations) {
        final ES6FromClause clause = declaration.getFromClause();
        final Collection<PsiElement> objects = clause == null ? Collections.emptyList() : clause.resolveReferencedElements();
        for (PsiElement object : objects) {
          // When a resolved element has already been seen, the scan of this clause's remaining
          // targets ends.
          if (!visitedModules.add(object)) {
            break;
          }

          if (object instanceof JSFile file) {
            final VirtualFile virtualFile = file.getVirtualFile();
            if (virtualFile == null) {
              continue;
            }
            if (JSLibraryUtil.isProbableLibraryFile(virtualFile, myProject) != isLibraryFile) {
              break;
            }
            final ResolveResult result = ES6CreateImportUtil.resolveSymbolInModule((JSElement)myElementToImport, myPlace, file);
            if (result != null) {
              // Turns the quoted reference text into a bare specifier, e.g. "'./util'" into
              // ./util; a missing reference text becomes an empty string.
              final String path = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
              return processor.process(createModuleNameInfo(path, virtualFile, virtualFile));
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Stores the first valid, non-excluded info in ref and returns false to stop. Invalid or
   * excluded infos return true so the search continues.
   */
  @NotNull
  public static Processor<JSModuleNameInfo> createSearchProcessor(@NotNull final Ref<? super JSModuleNameInfo> ref,
                                                                  final String @NotNull [] excludedNames,
                                                                  @Nullable VirtualFile contextFile) {
    // Without excluded names, no set or pattern list is built and the exclusion check is skipped.
    final boolean hasExcludedNames = excludedNames.length > 0;
    final Set<String> excludedNamesSet = hasExcludedNames ? new HashSet<>() : Collections.emptySet();
    final Collection<String> excludePatterns = hasExcludedNames ? new SmartList<>() : Collections.emptyList();
    for (String name : excludedNames) {
      excludedNamesSet.add(name);
      // Every name goes into the exact-match set; names with "*" are also compiled into the glob
      // matcher.
      if (name.contains("*")) {
        excludePatterns.add(name);
      }
    }
    final PathMatcher matcher = TypeScriptConfigUtil.getPathMatcher(excludePatterns);
    return info -> {
      if (info.isValid() && (!hasExcludedNames || !isExcludedName(excludedNamesSet, matcher, info))) {
        if (ref.get() != null) {
          // A second accepted call means a caller ignored the earlier false. This is logged and
          // the processor stops again without replacing the stored info.
          LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
          return false;
        }
        ref.set(info);
        return false;
      }
      return true;
    };
  }

  /**
   * The same search over import descriptors: the first descriptor whose module name is not excluded
   * goes into ref and stops the search; an excluded one lets it go on.
   */
  public static @NotNull JSImportDescriptorProcessor createSearchProcessor(@NotNull final Ref<? super JSImportDescriptor> ref,
                                                                           final String @NotNull [] excludedNames) {
    // Unlike the info version, descriptors are not checked for validity, and the set and matcher
    // are built even when the list is empty.
    final Set<String> excludedNamesSet = new HashSet<>(Arrays.asList(excludedNames));
    final PathMatcher matcher = TypeScriptConfigUtil.getPathMatcher(ContainerUtil.filter(Arrays.asList(excludedNames), name -> name.contains("*")));
    return descriptor -> {
      String path = descriptor.getModuleName();
      // Excluded by exact name or, for module names without "*", by glob; returning true skips it.
      if (excludedNamesSet.contains(path) || matcher != null && !path.contains("*") && matcher.matches(Paths.get(path))) return true;
      if (ref.get() != null) {
        LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
      }
      else {
        ref.set(descriptor);
      }
      return false;
    };
  }

  public static boolean isExcludedName(@NotNull Set<String> excludedNames,
                                       @Nullable PathMatcher matcher,
                                       @NotNull JSModuleNameInfo info) {
    String path = info.getModuleName();
    // quick test, to do not check compiled pattern on most of cases
    if (excludedNames.contains(path)) {
      return true;
    }
    if (matcher != null && !path.contains("*")) {
      return matcher.matches(Paths.get(path));
    }

    return false;
  }

  /**
   * Returns the file that importing moduleFileOrDirectory would give, provided it is the target
   * or, when a symbol is set, a file that exports it; otherwise null. The target file itself is
   * always accepted at once.
   */
  @Nullable
  protected final VirtualFile checkSymbolAndGetFile(@NotNull VirtualFile moduleFileOrDirectory) {
    final boolean es6ImportOrExport = myElementToImport == null;
    if (moduleFileOrDirectory.equals(myFileToImport)) {
      return moduleFileOrDirectory;
    }

    Collection<VirtualFile> resolvedFiles;
    if (moduleFileOrDirectory.isDirectory()) {
      // A directory resolves through npm package rules to at most one file; a file resolves only
      // to itself.
      resolvedFiles = resolveFileAsNpmPackage(moduleFileOrDirectory);
    }
    else {
      resolvedFiles = Collections.singleton(moduleFileOrDirectory);
    }

    if (resolvedFiles.isEmpty()) {
      return null;
    }
    final VirtualFile candidate = resolvedFiles.stream().filter(el -> el.equals(myFileToImport)).findAny().orElse(null);
    if (candidate != null) {
      return candidate;
    }
    else if (es6ImportOrExport) {
      return null;
    }

    // With a symbol set, any resolved file that provides it is accepted, even if it is not the
    // target.
    for (VirtualFile resolvedFile : resolvedFiles) {
      // we need check only {moduleFileOrDirectory} for TypeScript, but for Closure it can have references for other .js files
      // but, using this method we can add more imports than we really need in TypeScript
      if (ES6CreateImportUtil.checkSymbolInFile(myProject, resolvedFile, myElementToImport, myPlace)) {
        return resolvedFile;
      }
    }

    return null;
  }

  @NotNull
  protected Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile moduleFileOrDirectory) {
    // The context's dialect picks the resolution rules: the element to import when there is one,
    // otherwise the place.
    return ContainerUtil.createMaybeSingletonList(
      resolveAsNpmPackage(moduleFileOrDirectory, myElementToImport == null ? myPlace : myElementToImport)
    );
  }

  @Nullable
  private VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile, @NotNull PsiElement context) {
    // TypeScript contexts use the TypeScript node-resolution processor, all others the plain node
    // one.
    NodeModuleDirectorySearchProcessor processor = DialectDetector.isTypeScript(context)
                                                   ? TypeScriptNodeReference.TS_PROCESSOR
                                                   : NodeModuleDirectorySearchProcessor.PROCESSOR;
    return JSExactFileReference.resolveForNpmPackages(pathFile, processor);
  }

  /**
   * Tries roots in a fixed order and returns the first shortest path found: web resource
   * directories, the baseUrl of a jsconfig, the module's source roots, then the place's content
   * root. Null if none contains the module.
   */
  @Nullable
  private String getPathRelativeToRoots(@NotNull VirtualFile moduleFile) {
    final WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);
    if (pathsConfiguration != null) {
      String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) {
        return path;
      }
    }

    TypeScriptConfig jsConfig = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile(), true);
    // Only a jsconfig's baseUrl counts here; a tsconfig is skipped.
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

    final VirtualFile contentRoot = ProjectRootManager.getInstance(myProject).getFileIndex().getContentRootForFile(myPlaceFile);
    // Last fallback: path from the content root of the place file, or null when the place is
    // outside content.
    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }

  @Nullable
  protected final NodeModuleUtil.NodeModuleStructure getNodeModuleStructureForImportedFile() {
    return NodeModuleUtil.getNodeModuleStructure(myProject, myFileToImport);
  }

  @NotNull
  protected JSModuleNameInfo createNodeModuleNameInfo(@NotNull NodeModuleUtil.NodeModuleStructure structure,
                                                      @NotNull final VirtualFile moduleOrFileToImport,
                                                      @NotNull VirtualFile resolvedFile) {
    // The name is computed relative to directoryToCalcModuleName, with @types directory names
    // converted by getNodeModulePath.
    String path = getNodeModulePath(structure.moduleDirectory, structure.directoryToCalcModuleName, moduleOrFileToImport);
    return createModuleNameInfo(path, moduleOrFileToImport, resolvedFile);
  }

  /**
   * Turns one path mapping into a specifier for the target, or null. An exact pattern must point
   * at the target or a directory above it. A wildcard pattern is matched against each directory
   * from the mapping's start directory down to the target.
   */
  @Nullable
  protected JSModuleNameInfo getModuleNameForMapping(@NotNull VirtualFile baseUrl,
                                                     @NotNull JSModulePathSubstitution substitution,
                                                     @NotNull String mapping) {
    final String pattern = substitution.getPattern();
    if (StringUtil.isEmpty(pattern)) {
      return null;
    }
    if ("*".equals(pattern) && ("*".equals(mapping) || "./*".equals(mapping))) {
      return null; // can be simplified to import directly
    }
    mapping = FileUtil.toSystemIndependentName(mapping);
    if (mapping.isEmpty()) {
      return null;
    }

    VirtualFile placeDirectory = myPlaceFile.getParent();

    if (substitution.isExact()) {
      VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);
      if (pathFile != null) {
        // The mapped file must equal the target or be a directory containing it, and must resolve
        // to the target or export the symbol.
        VirtualFile file = isFromNestedDirectory(pathFile, myFileToImport) ? checkSymbolAndGetFile(pathFile) : null;
        if (file == null) {
          return null;
        }

        // An index file in the place's own directory is skipped.
        if (Objects.equals(placeDirectory, file.getParent()) && isIndexFile(file)) {
          return null;
        }

        // If the mapped file's import graph already reaches the place file, the mapping is
        // rejected so the import does not create a cycle.
        if (checkCircularDependency(file)) return null;
        return createModuleNameInfo(pattern, pathFile, file);
      }

      return null;
    }

    VirtualFile startDirectory = baseUrl;
    String pathPrefix = substitution.getPathPrefix(mapping);
    if (pathPrefix != null) {
      // A path prefix in the mapping moves the search start from baseUrl to that prefix, relative
      // to baseUrl or absolute.
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, pathPrefix);
    }

    if (startDirectory == null) return null;

    // Empty when the target is not under the start directory, so this mapping cannot apply.
    List<VirtualFile> parents = collectParents(myFileToImport, startDirectory);
    if (parents.isEmpty()) {
      return null;
    }

    // When configured, a place that also lies under the start directory gets no mapped specifier.
    if (myConfiguration.relativeForSamePathMappings() && isPlaceFromSamePaths(startDirectory)) {
      return null;
    }

    final String partOfString = substitution.getMappedString(mapping);
    // Outermost directories come first, so the shortest matching specifier wins.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      if (pathFile.equals(placeDirectory)) continue;

      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, pathFile, '/');
      if (StringUtil.isEmpty(stringToCheckPattern)) continue;

      final JSModulePattern pathSubstitution = JSPathMappingsUtil.createPatternForString(partOfString, substitution.canStartWith());
      // A leading "/" is added when a path prefix was split off, so the relative path lines up
      // with the mapped string. The text captured by the star is later put into the pattern by
      // applyPattern.
      final Pair<JSModulePattern, String> matchedStar = JSPathMappingsUtil.findMaxElementByPaths((pathPrefix != null ? "/" : "") + stringToCheckPattern, ContainerUtil.createMaybeSingletonList(pathSubstitution));
      if (matchedStar == null) continue;

      VirtualFile file = checkSymbolAndGetFile(pathFile);
      if (file != null) {
        return createModuleNameInfo(substitution.applyPattern(matchedStar.second), pathFile, file);
      }
    }
    return null;
  }

  private boolean checkCircularDependency(@NotNull VirtualFile resolvedModuleFile) {
    // Builds the export graph of the candidate file under the configured tsconfig and checks
    // whether it contains the place file.
    TypeScriptFileExportsImpl exports = TypeScriptFileExportsImpl.create(myProject, myConfiguration.getTsConfig(), resolvedModuleFile);
    TypeScriptImportGraph graph = new TypeScriptImportGraph(exports);
    return graph.containsFile(myPlaceFile);
  }

  private static boolean isIndexFile(@NotNull VirtualFile file) {
    // Matches any name starting with "index.", e.g. index.ts or index.d.ts.
    return file.getName().startsWith("index.");
  }

  private boolean isPlaceFromSamePaths(@NotNull VirtualFile startDirectory) {
    // Strict ancestry: a place file directly at startDirectory counts, startDirectory itself does
    // not.
    return VfsUtilCore.isAncestor(startDirectory, myPlaceFile, true);
  }

  /**
   * A mapping that already ends in a known extension is resolved as is. Otherwise each extension
   * is tried longest first, e.g. with ".ts" and ".d.ts" it tries "src/util.d.ts", then
   * "src/util.ts", and finally bare "src/util", which may be a directory.
   */
  @Nullable
  private VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    final String ext = JSFileReference.findExtension(mapping, myExtensions);
    if (ext != null) {
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }

    for (String extension : myExtensions) {
      VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
      if (possibleFile != null) return possibleFile;
    }

    // if we don't find it with extension, we return the mapping itself
    return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
  }

  /**
   * True when both are the same file, or when the target lies under parentFile's directory (for a
   * file, its parent; non-strict).
   */
  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    if (parentFile.equals(dstFile)) return true;

    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }

    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  /**
   * Returns false when the processor stopped; otherwise what hasNodeModulesDirInPath reports for
   * the place file. A target outside any node module structure returns true without reporting
   * anything.
   */
  protected final boolean processModuleNameUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor) {
    NodeModuleUtil.NodeModuleStructure nodeModuleStructure = getNodeModuleStructureForImportedFile();

    if (nodeModuleStructure == null) {
      return true;
    }
    
    if (!processModuleUsingNodeModules(processor, nodeModuleStructure)) return false;

    return NodeModuleUtil.hasNodeModulesDirInPath(myPlaceFile, null);
  }

  protected abstract boolean processModuleUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor,
                                                           @NotNull NodeModuleUtil.NodeModuleStructure nodeModuleStructure);

  /**
   * Path of the target relative to directoryToCalcModuleName. Inside a types directory, a leading
   * module directory name holding "__" after its first character is replaced by
   * convertScopedTypesName's result.
   */
  @Nullable
  protected static String getNodeModulePath(@NotNull VirtualFile moduleDirectory,
                                            @NotNull VirtualFile directoryToCalcModuleName,
                                            @NotNull VirtualFile moduleOrFileToImport) {
    String path = VfsUtilCore.findRelativePath(directoryToCalcModuleName, moduleOrFileToImport, '/');
    if (path != null && NodeModuleUtil.isTypesDir(directoryToCalcModuleName)) {
      final String name = moduleDirectory.getName();
      if (!path.startsWith(name)) {
        return path;
      }
      final int separatorIndex = name.indexOf("__");
      if (separatorIndex <= 0) {
        return path;
      }

      final String convertedName = ES6CreateImportUtil.convertScopedTypesName(name);
      if (convertedName.equals(name)) {
        return path;
      }

      // The rest after the directory name is kept, e.g. "/index.d.ts", and appended to the
      // converted name.
      final String subPath = path.substring(name.length());
      return convertedName + subPath;
    }
    return path;
  }

  /**
   * Visits the target and its ancestors below parentToStop, outermost first. It does nothing and
   * returns true if parentToStop is not an ancestor.
   */
  protected boolean processHierarchy(@NotNull VirtualFile parentToStop,
                                     @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> parentFileProcessor) {
    List<VirtualFile> parents = collectParents(myFileToImport, parentToStop);
    return processElements(ContainerUtil.reverse(parents), parentFileProcessor);
  }

  /**
   * Each element that resolves by checkSymbolAndGetFile is passed with its resolved file. Elements
   * that do not resolve are skipped, and cancellation is checked before each one.
   */
  protected boolean processElements(@NotNull List<VirtualFile> elementsToProcess,
                                    @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> fileProcessor) {
    for (VirtualFile current : elementsToProcess) {
      ProgressManager.checkCanceled();
      VirtualFile resolved = checkSymbolAndGetFile(current);
      if (resolved != null) {
        if (!fileProcessor.fun(current, resolved)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * The list starts with dstFile and then adds ancestors, excluding parentToStop. For /a/b/c.ts
   * stopping at /a it is [c.ts, /a/b]; stopping at /x it is empty.
   */
  @NotNull
  protected static List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile parentToStop) {
    List<VirtualFile> parents = ContainerUtil.newArrayList(dstFile);
    boolean hasParent = false;
    for (VirtualFile parent = dstFile.getParent(); parent != null; parent = parent.getParent()) {
      ProgressManager.checkCanceled();
      if (parentToStop.equals(parent)) {
        hasParent = true;
        break;
      }
      parents.add(parent);
    }
    return hasParent ? parents : ContainerUtil.emptyList();
  }

  @Nullable
  protected JSSymlinkLinkedProject getLinkedProject(@NotNull VirtualFile importRoot,
                                                    @Nullable VirtualFile nodeModules,
                                                    @Nullable String packageName) {
    // Null unless node_modules holds a link named after the package that points back at
    // importRoot.
    VirtualFile linkedPackage = getLinkedPackage(importRoot, nodeModules, packageName);
    if (linkedPackage == null) {
      return null;
    }

    return new JSSymlinkLinkedProject(importRoot, linkedPackage, packageName);
  }

  @Nullable
  public final JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull VirtualFile baseUrl,
                                                          @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    return resolveMappingsForBaseUrl(Collections.singleton(baseUrl), mappings);
  }

  /**
   * Tries every substitution, every non-empty mapping and every base URL, and keeps the candidate
   * that shouldUseNewMapping prefers. Returns null when path mappings are turned off or nothing
   * matches.
   */
  @Nullable
  public final JSModuleNameInfo resolveMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                          @NotNull Collection<? extends JSModulePathSubstitution> mappings) {
    if (!myConfiguration.usePathMappings()) return null;

    JSModuleNameInfo currentInfo = null;
    String currentMapping = null;
    for (JSModulePathSubstitution substitution : mappings) {
      for (String mapping : substitution.getMappings()) {
        if (StringUtil.isEmpty(mapping)) {
          continue;
        }
        for (VirtualFile baseUrl : baseUrls) {
          final JSModuleNameInfo possibleMapping = getModuleNameForMapping(baseUrl, substitution, mapping);
          if (possibleMapping != null) {
            if (shouldUseNewMapping(currentInfo, currentMapping, possibleMapping, mapping)) {
              currentInfo = possibleMapping;
              currentMapping = mapping;
            }
          }
        }
      }
    }

    return currentInfo;
  }

  private static boolean shouldUseNewMapping(@Nullable JSModuleNameInfo oldInfo,
                                             @Nullable String oldMapping,
                                             @NotNull JSModuleNameInfo newInfo,
                                             @NotNull String newMapping) {
    if (oldInfo == null || oldMapping == null) {
      return true;
    }
    final String oldInfoPath = oldInfo.getModuleName();
    final String newInfoPath = newInfo.getModuleName();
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

    // For unrelated mappings, e.g. old "@a/x/y" (6 chars) against new "@b/y" (4 chars), the new
    // one wins.
    return oldInfoPath.length() > newInfoPath.length();
  }

  @Nullable
  protected static VirtualFile getLinkedPackage(@NotNull VirtualFile importRoot,
                                                @Nullable VirtualFile nodeModules,
                                                @Nullable String packageName) {
    if (packageName == null || nodeModules == null) {
      return null;
    }

    // The package name can contain a scope, so it is looked up as a relative path such as
    // "@scope/pkg".
    final VirtualFile linkedPackage = nodeModules.findFileByRelativePath(packageName);
    if (linkedPackage == null || importRoot.equals(linkedPackage)) {
      return null;
    }

    // Only a link whose canonical file is importRoot counts; a real copy of the package in
    // node_modules is rejected.
    if (!Objects.equals(linkedPackage.getCanonicalFile(), importRoot)) {
      return null;
    }

    return linkedPackage;
  }
}
