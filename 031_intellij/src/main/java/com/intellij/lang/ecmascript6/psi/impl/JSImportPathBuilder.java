/*
 * Produces candidate module specifiers (the text after `from`) for importing one element into one
 * place, and feeds each candidate as a JSImportDescriptor to a JSImportDescriptorProcessor that
 * can stop the search by returning false. The constructor fixes the state that every step shares:
 * the place module and its file, extensions sorted longest first, the import type and the npm
 * search processor. processDescriptors runs the stages in a fixed order: specifiers already
 * written in the place's imports, config path mappings, the node_modules package structure, linked
 * projects, parent directories, and finally the file itself as a relative path. Every stage passes
 * a false result straight up, so the first candidate a stop-on-first processor accepts is the one
 * from the earliest stage. createSearchProcessor supplies such a processor, storing the first
 * acceptable descriptor in a Ref.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.javascript.library.JSLibraryVersions;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager;
import com.intellij.lang.ecmascript6.actions.JSImportDescriptorBuilder;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerOverrideExtensionsConfiguration;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSModuleMapping;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitutionImpl;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.JSModuleDescriptorFactory;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JSNodeModuleStructure;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.modules.imports.JSImportedElementDescriptor;
import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor;
import com.intellij.lang.javascript.modules.imports.JSSimpleImportDescriptor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor;
import com.intellij.lang.typescript.modules.TypeScriptTypingsMapper;
import com.intellij.lang.typescript.tsconfig.JSFileImportsFactory;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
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
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds 'from' clause for import statements using configuration and path mappings.
 */
@ApiStatus.NonExtendable
public abstract class JSImportPathBuilder {
  /**
   * Used by the search processor to report callers that ignored a stop result, and by
   * isExcludedName to report exclusion names that can't be parsed as a path.
   */
  private static final Logger LOGGER = Logger.getInstance(JSImportPathBuilder.class);

  /**
   * Chosen in the constructor from the place module's dialect. resolveAsNpmPackage uses it to turn
   * a package directory into the file it resolves to.
   */
  private final @NotNull NodeModuleDirectorySearchProcessor mySearchProcessor;

  /**
   * The PSI element being imported. Its containing file and exported name shape both symbol
   * resolution and the imported-element descriptor.
   */
  protected final @NotNull PsiElement myElementToImport;
  /**
   * The external module or file that will receive the import, taken from the original file rather
   * than a completion copy. Imports, dialect, code style and module lookups are all read from it.
   */
  protected final @NotNull PsiElement myPlaceModule;
  /**
   * Every relative specifier and every place-inside-directory check starts from this file.
   */
  protected final @NotNull VirtualFile myPlaceModuleFile;
  protected final @NotNull VirtualFile myFileToImport;
  protected final @NotNull Project myProject;
  /**
   * Read from the configuration. When it is null, the path-mapping stage and the config directory
   * used by mapping checks are both skipped.
   */
  protected final @Nullable JSConfig myConfigFile;
  /**
   * Sorted longest first, so that probing and extension detection try a compound extension before
   * its shorter suffix.
   */
  protected final @NotNull String @NotNull [] myExtensions;
  protected final @NotNull JSImportPathConfiguration myConfiguration;

  /**
   * Never null: an unresolvable type falls back to BARE. That value short-circuits
   * getInfoElementToImport and turns off the import-type flag passed to symbol resolution.
   */
  private final @NotNull JSImportExportType myImportType;
  /**
   * The local name the caller wants. normalizeNameForImportDescriptor rewrites resolved
   * descriptors to carry it, and it also names the first .d.ts probe in processTypeDefinitions.
   */
  private final @Nullable String myImportedName;
  /**
   * Detected once from the element and the place. It is copied into every descriptor that
   * getInfoElementToImport builds.
   */
  private final ES6ImportExportDeclaration.@NotNull ImportExportPrefixKind myImportPrefix;

  protected JSImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    myConfiguration = configuration;
    PsiElement place = myConfiguration.getPlace();
    myProject = place.getProject();

    // The same sorted array also goes to the search processor built below. Example: [".ts",
    // ".d.ts", ".js"] becomes [".d.ts", ".ts", ".js"]; the comparator is stable, so ".ts" keeps
    // its place ahead of ".js" because they have equal length.
    String[] extensions = ArrayUtil.copyOf(configuration.extensions());
    Arrays.sort(extensions, Comparator.comparing(el -> -el.length()));
    myExtensions = extensions;

    // The place may sit in a copy made for completion, so the original file and element are used.
    // Relative paths must be computed against the real file on disk.
    PsiFile originalFile = place.getContainingFile().getOriginalFile();
    PsiElement originalElement = CompletionUtil.getOriginalElement(place);
    // CompletionUtil may find no original counterpart; the original file is then the fallback.
    if (originalElement == null) {
      originalElement = originalFile;
    }
    // An original element that is itself an external module is used as is. Otherwise the nearest
    // enclosing external module of the place, mapped to its original, is used, and failing that
    // the whole original file.
    myPlaceModule = ES6PsiUtil.isExternalModule(originalElement) ?
                    originalElement :
                    ObjectUtils.coalesce(
                      ObjectUtils.doIfNotNull(ES6PsiUtil.findExternalModule(place), given -> CompletionUtil.getOriginalElement(given)),
                      originalFile);
    myPlaceModuleFile = myPlaceModule.getContainingFile().getVirtualFile();
    myFileToImport = configuration.getFileToImport();
    myElementToImport = configuration.getElementToImport();
    // The import type depends on both the element and the receiving module, so it can only be
    // computed once myPlaceModule is known.
    JSImportExportType candidateType = JSImportDescriptorBuilder.getImportType(myElementToImport, myPlaceModule);
    myImportType = ObjectUtils.coalesce(candidateType, ES6ImportPsiUtil.ImportExportType.BARE);
    myImportedName = configuration.getImportedName();
    // TypeScript places get the TypeScript-aware search processor. Both kinds receive the
    // length-sorted extensions.
    mySearchProcessor =
      DialectDetector.isTypeScript(myPlaceModule) ? new TypeScriptNodeSearchProcessor(extensions) : new NodeModuleDirectorySearchProcessor(extensions);
    myConfigFile = configuration.getConfig();
    myImportPrefix = JSImportDescriptorBuilder.detectPrefixKind(myElementToImport, place);
  }

  /**
   * TypeScript wins when either side is TypeScript. A plain JS file importing from a TypeScript
   * file therefore still gets the TypeScript builder.
   */
  public static @NotNull JSImportPathBuilder createBuilder(@NotNull JSImportPathConfiguration configuration) {
    PsiElement place = configuration.getPlace();
    PsiElement toImport = configuration.getElementToImport();
    if (DialectDetector.isTypeScript(place) || DialectDetector.isTypeScript(toImport)) {
      return new TypeScriptImportPathBuilder(configuration);
    }
    return new JSDefaultImportPathBuilder(configuration);
  }

  /**
   * Offers a second, root-relative specifier for the same module, built from the first root that
   * contains it (see getPathRelativeToRoots). Returns true, meaning keep going, when no root
   * contains the module.
   */
  protected boolean processRootPaths(@NotNull JSImportedElementDescriptor importedDescriptor,
                                     @NotNull JSImportDescriptorProcessor processor,
                                     @NotNull VirtualFile moduleFileOrDirectory,
                                     @NotNull VirtualFile resolvedModuleFile) {
    String rootPath = getPathRelativeToRoots(moduleFileOrDirectory);
    if (rootPath != null) {
      JSModuleDescriptor moduleDescriptor = createModuleDescriptor(rootPath, moduleFileOrDirectory, resolvedModuleFile);
      return processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(moduleDescriptor, importedDescriptor));
    }
    return true;
  }

  /**
   * Uses the configuration's extension settings. The overload below lets a caller force a mode,
   * such as EXACT for specifiers copied from source or taken from exact mappings.
   */
  protected final @NotNull JSModuleDescriptor createModuleDescriptor(@NotNull String rootPath,
                                                                     @NotNull VirtualFile moduleFileOrDirectory,
                                                                     @NotNull VirtualFile resolvedModuleFile) {
    return createModuleDescriptor(rootPath, moduleFileOrDirectory, resolvedModuleFile, myConfiguration.getPathSettings());
  }

  protected final @NotNull JSModuleDescriptor createModuleDescriptor(@NotNull String rootPath,
                                                                     @NotNull VirtualFile moduleFileOrDirectory,
                                                                     @NotNull VirtualFile resolvedModuleFile,
                                                                     @NotNull JSModuleNameInfo.ExtensionSettings settings) {
    return JSModuleDescriptorFactory
      .createModuleDescriptor(rootPath, moduleFileOrDirectory, resolvedModuleFile, myPlaceModule, myExtensions, settings);
  }

  /**
   * Wraps the caller's processor so it is handed module info built with this import type. Whether
   * the search stopped early is not reported back.
   */
  public final void processDirectModuleNames(boolean checkDirectoryImports, @NotNull JSImportDescriptorProcessor processor) {
    processDirectImportDescriptors(checkDirectoryImports,
                                   JSImportDescriptorProcessor.createModuleInfoProcessor(processor, myImportType));
  }

  /**
   * With checkDirectoryImports, linked projects and then parent-directory package imports are
   * tried before the file itself. A stop in either earlier step skips the relative path to the
   * file.
   */
  protected final boolean processDirectImportDescriptors(boolean checkDirectoryImports,
                                                         @NotNull JSImportDescriptorProcessor processor) {

    if (checkDirectoryImports) {
      if (!processForRelatedProjects(processor)) return false;

      if (!processModuleFileUsingParentDirectories(processor)) return false;
    }

    // process the imported file itself
    return processForModuleFile(processor, getInfoElementToImport(), myFileToImport, myFileToImport);
  }

  /**
   * Looks for a linked-package specifier when the imported file belongs to a sibling package root.
   * Directories, and files already under node_modules relative to the project directory, are left
   * to other stages.
   */
  protected boolean processForRelatedProjects(@NotNull JSImportDescriptorProcessor processor) {
    if (myFileToImport.isDirectory() ||
        NodeModuleUtil.hasNodeModulesDirInPath(myFileToImport, ProjectUtil.guessProjectDir(myProject))) return true;

    VirtualFile placeRoot = myConfiguration.getPlaceRoot();
    if (placeRoot == null) return true;

    VirtualFile importRoot = myConfiguration.getImportedFileRoot();
    // Both roots must exist and differ. Importing within a single root never needs a package name.
    if (importRoot == null || placeRoot.equals(importRoot)) return true;

    VirtualFile importPackageJson = PackageJsonUtil.findChildPackageJsonFile(importRoot);
    if (importPackageJson == null) {
      return true;
    }
    // A common ancestor equal to the import root means the place lies inside the imported package;
    // a relative path already covers that case.
    VirtualFile commonParent = VfsUtilCore.getCommonAncestor(placeRoot, importRoot);
    if (commonParent == null || importRoot.equals(commonParent)) return true;

    PackageJsonData importData = PackageJsonData.getOrCreate(importPackageJson);
    String importPackageName = importData.getName();
    // A package.json without a name falls back to the directory name. Example: a root at
    // /work/shared with an unnamed package.json yields "shared".
    if (importPackageName == null) {
      importPackageName = importRoot.getName();
    }

    // The path itself is not used. A null result, meaning the file is not under the import root,
    // is what ends the step.
    String pathFromImportRoot = VfsUtilCore.getRelativePath(myFileToImport, importRoot);
    if (pathFromImportRoot == null) {
      return true;
    }

    VirtualFile placeRootPackageJson = placeRoot.findChild(PackageJsonUtil.FILE_NAME);

    JSLinkedProject project = getLinkedProject(importRoot, placeRootPackageJson, importPackageName);
    return processLinkedProject(processor, project);
  }

  /**
   * Emits the bare package name for the package's entry point first, then deeper paths that the
   * linked project maps back from its source tree.
   */
  private boolean processLinkedProject(@NotNull JSImportDescriptorProcessor processor, @Nullable JSLinkedProject linkedProject) {
    if (linkedProject == null) return true;
    VirtualFile importRoot = linkedProject.getSourceRoot();
    if (!processLinkedProjectRoot(processor, linkedProject, importRoot)) return false;

    // processHierarchy walks from the outermost directory below the source root down to the file
    // itself. Candidates the linked project can't express as a path are skipped without stopping.
    return processHierarchy(importRoot, (candidate, resolvedFile, descriptor) -> {
      String path = linkedProject.getLinkedPath(candidate);
      if (path == null) return true;

      return processDescriptorAndContributors(processor,
                                                             new JSSimpleImportDescriptor(createModuleDescriptor(path, candidate, resolvedFile), descriptor));
    });
  }

  /**
   * The linked package root is resolved the way npm would resolve it. The resulting file is then
   * mapped back to its source counterpart, and the symbol is looked up there, so the specifier is
   * just the package name.
   */
  private boolean processLinkedProjectRoot(@NotNull JSImportDescriptorProcessor processor,
                                           @NotNull JSLinkedProject linkedProject,
                                           @NotNull VirtualFile importRoot) {
    for (VirtualFile packageResolveFile : resolveFileAsNpmPackage(linkedProject.getLinkedPackageRoot())) {
      if (packageResolveFile == null) continue;

      VirtualFile sourceFile = linkedProject.getSourceFileByLinkedFile(packageResolveFile);
      if (sourceFile == null) continue;

      ResolvedElement resolved = checkSymbolIn(sourceFile);
      if (resolved == null) continue;

      JSModuleDescriptor info = createModuleDescriptor(linkedProject.getPackageName(), importRoot, sourceFile);
      for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
        if (!processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(info, descriptor))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Tries directories above the imported file that act as npm packages, such as a folder with an
   * index or a package.json entry, so that a shorter directory import can be offered.
   */
  private boolean processModuleFileUsingParentDirectories(@NotNull JSImportDescriptorProcessor processor) {
    VirtualFile importDirectory = myFileToImport.getParent();
    // stop on the content root of the imported directory
    VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(importDirectory);
    // When the place already lies inside the imported file's directory, every parent directory
    // would be an ancestor of the place, so there is nothing to try.
    if (VfsUtilCore.isAncestor(importDirectory, myPlaceModuleFile, true)) {
      return true;
    }

    VirtualFile placeDirectory = myPlaceModuleFile.getParent();
    if (placeDirectory == null) {
      return true;
    }

    if (!iterateParentDirectories(processor, importDirectory, placeDirectory, sourceRoot)) return false;

    return true;
  }

  /**
   * Candidates are reversed so the outermost directory, which gives the shortest specifier, is
   * offered first. Each one that resolves to the element becomes a relative import of that
   * directory.
   */
  private boolean iterateParentDirectories(
    @NotNull JSImportDescriptorProcessor processor,
    @NotNull VirtualFile toIterateDirectory,
    @NotNull VirtualFile placeDirectory,
    @Nullable VirtualFile stopDir) {
    List<VirtualFile> parent = getParentsNoOverlapInHierarchy(toIterateDirectory, placeDirectory, stopDir);
    return processElements(ContainerUtil.reverse(parent),
                           (candidate, resolved, descriptor) -> processForModuleFile(processor, descriptor, candidate, resolved));
  }

  /**
   * Collects directories from toIterateDirectory upward. It stops before stopDir, or before the
   * first directory that contains placeDirectory, since importing a directory the place lives in
   * would be circular. Example: import dir /p/src/a/b with place dir /p/src/c gives [/p/src/a/b,
   * /p/src/a], because /p/src contains the place.
   */
  private static @NotNull List<VirtualFile> getParentsNoOverlapInHierarchy(VirtualFile toIterateDirectory,
                                                                           @NotNull VirtualFile placeDirectory,
                                                                           @Nullable VirtualFile stopDir) {
    List<VirtualFile> parent = new SmartList<>();
    while (toIterateDirectory != null && (stopDir == null || !stopDir.equals(toIterateDirectory)) &&
           !VfsUtilCore.isAncestor(toIterateDirectory, placeDirectory, false)) {
      parent.add(toIterateDirectory);
      toIterateDirectory = toIterateDirectory.getParent();
    }
    return parent;
  }

  /**
   * Produces the relative specifier for one module file or directory. Order: contributor and
   * typings extras first, then the root-relative variant if enabled, then the relative descriptor
   * itself.
   */
  private boolean processForModuleFile(@NotNull JSImportDescriptorProcessor processor,
                                       @NotNull JSImportedElementDescriptor importedDescriptor,
                                       @NotNull VirtualFile moduleFileOrDirectory,
                                       @NotNull VirtualFile resolvedModuleFile) {
    JSModuleDescriptor info = buildInfoForModuleFile(moduleFileOrDirectory, resolvedModuleFile);

    JSImportDescriptor descriptor = new JSSimpleImportDescriptor(info, importedDescriptor);
    if (!processWithContributors(processor, descriptor)) return false;

    if (myConfiguration.isProcessRootPaths() &&
        !processRootPaths(importedDescriptor, processor, moduleFileOrDirectory, resolvedModuleFile)) {
      return false;
    }

    // When the two package roots are disjoint (neither contains the other), a relative path
    // crosses a package boundary. It is offered only if the place root lists the imported root as
    // related; otherwise this candidate is dropped and the search continues.
    VirtualFile importedRoot = myConfiguration.getImportedFileRoot();
    VirtualFile placeRoot = myConfiguration.getPlaceRoot();
    if (importedRoot != null && placeRoot != null) {
      VirtualFile commonParent = VfsUtilCore.getCommonAncestor(importedRoot, placeRoot);
      if (!placeRoot.equals(commonParent) && !importedRoot.equals(commonParent)) {
        Set<VirtualFile> roots = JSCrossLocalPackageImports.detectRelatedRoots(myProject, placeRoot);
        if (!roots.contains(importedRoot)) return true;
      }
    }

    return processor.processDescriptor(descriptor);
  }

  /**
   * Builds the path from the place file to the module. When no relative path can be found, it
   * falls back to the imported file, and finally to its bare name, so a descriptor is always
   * produced.
   */
  private @NotNull JSModuleDescriptor buildInfoForModuleFile(VirtualFile moduleFileOrDirectory, VirtualFile resolvedModuleFile) {
    String externalModuleName = VfsUtilCore
      .findRelativePath(myPlaceModuleFile, moduleFileOrDirectory, '/');
    if (externalModuleName == null) {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceModuleFile, myFileToImport, '/');
      if (externalModuleName == null) {
        externalModuleName = myFileToImport.getName();
      }
      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }
    // A path beginning with neither '.' nor the platform separator gets "./" added so it reads as
    // relative rather than as a package name. Example: "utils/x" becomes "./utils/x", while "../x"
    // stays as it is.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(FileSystems.getDefault().getSeparator())) {
      externalModuleName = "./" + externalModuleName;
    }
    return createModuleDescriptor(externalModuleName, moduleFileOrDirectory, resolvedModuleFile);
  }

  /**
   * Does not emit the given descriptor itself. Callers emit it afterwards, so every extra
   * candidate is seen before the main one. Extras equal to the input are skipped to avoid a
   * duplicate.
   */
  protected final boolean processWithContributors(@NotNull JSImportDescriptorProcessor processor, @NotNull JSImportDescriptor descriptor) {
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      // Contributor lookups can be slow, so cancellation is checked for each contributor.
      ProgressManager.checkCanceled();
      if (!contributor.isApplicable(myPlaceModule)) continue;

      List<JSImportDescriptor> additionalDescriptors = contributor.getAdditionalDescriptors(myConfiguration, descriptor);
      for (JSImportDescriptor el : additionalDescriptors) {
        if (el.equals(descriptor)) continue;

        if (!processor.processDescriptor(el)) {
          return false;
        }
      }
    }

    return processTypingsVersion(processor, descriptor);
  }

  /**
   * Adds alternatives from a package.json "typesVersions"-style mapping. It only applies to a
   * non-relative specifier for a .d.ts file in another root whose package.json declares typings
   * and version mappings.
   */
  protected final boolean processTypingsVersion(@NotNull JSImportDescriptorProcessor processor, @NotNull JSImportDescriptor descriptor) {
    if (JSFileReferencesUtil.isRelative(descriptor.getModuleName()) || !TypeScriptUtil.isDefinitionFile(myFileToImport)) return true;

    VirtualFile importedRoot = myConfiguration.getImportedFileRoot();
    if (importedRoot == null || importedRoot.equals(myConfiguration.getPlaceRoot())) return true;
    VirtualFile packageJsonFile = PackageJsonUtil.findChildPackageJsonFile(importedRoot);
    if (packageJsonFile == null) return true;
    PackageJsonData data = PackageJsonData.getOrCreate(packageJsonFile);
    if (!data.hasTypings()) return true;

    Map<String, JSModulePathMappings<JSModulePathSubstitution>> typingsMappings = data.getTypingsVersionMappings();

    if (typingsMappings.isEmpty()) return true;
    String currentName = data.getName();
    if (currentName == null) return true;
    // The package name, after the @types conversion, becomes the base of every rewritten pattern.
    String name = ES6CreateImportUtil.convertAtTypesToOriginalName(currentName);
    SemVer tsVersion = TypeScriptTypingsMapper.detectTypeScriptVersion(importedRoot, true);
    // Only the first version range that matches the detected TypeScript version keeps normal
    // priority. Later matches, and every range when no version is detected, are lowered to
    // priority 0.
    boolean hasMatched = false;
    for (Map.Entry<String, JSModulePathMappings<JSModulePathSubstitution>> entry : typingsMappings.entrySet()) {
      String key = entry.getKey();
      JSModulePathMappings<JSModulePathSubstitution> pathsMappings = entry.getValue();
      boolean lowPriority = true;

      if (!hasMatched && tsVersion != null) {
        TypeScriptTypingsMapper.TypeScriptRange typeScriptRange = new TypeScriptTypingsMapper.TypeScriptRange(key);
        if (typeScriptRange.isMatched(tsVersion)) {
          lowPriority = false;
          hasMatched = true;
        }
      }

      List<JSModulePathSubstitution> newSubstitutions =
        ContainerUtil.flatMap(pathsMappings.getSubstitutions(),
                              substitution -> {
                                String pattern = substitution.getPattern();
                                Collection<JSModuleMapping> mappings = substitution.getMappings();
                                ArrayList<JSModulePathSubstitution> result = new ArrayList<>();
                                if (pattern.equals("*")) {
                                  List<JSModuleMapping> newMappings =
                                    ContainerUtil.map(mappings, el -> el.copyWithNewValue(el.getMapping().replace("*", "")));
                                  result.add(new JSModulePathSubstitutionImpl(name, newMappings));
                                }
                                if (!substitution.isExact()) {
                                  result.add(new JSModulePathSubstitutionImpl(name + "/" + pattern, mappings));
                                }
                                return result;
                              });

      // The rewritten mappings are resolved against the package root like config mappings. A
      // candidate equal to the main descriptor is skipped because the caller emits that one.
      for (JSImportDescriptor candidate : getMappingsForBaseUrl(importedRoot, JSModulePathMappings.build(newSubstitutions))) {
        if (candidate.equals(descriptor)) continue;
        // The anonymous subclass overrides only getPriority, so the candidate keeps its module and
        // element but drops to priority 0.
        candidate = !lowPriority
                    ? candidate
                    : new JSSimpleImportDescriptor(candidate.getModuleDescriptor(), candidate) {
                      @Override
                      public int getPriority() {
                        return 0;
                      }
                    };
        if (!processor.processDescriptor(candidate)) {
          return false;
        }
      }
    }
    return processDefaultTypingsField(processor, descriptor, importedRoot, data, name, hasMatched);
  }

  /**
   * When the package's default "typings" file is exactly the file the main descriptor resolved to,
   * also offers the bare package name. Its priority is 0 if some version range matched, which
   * outranks this default, and 1 otherwise.
   */
  private static boolean processDefaultTypingsField(@NotNull JSImportDescriptorProcessor processor,
                                                    @NotNull JSImportDescriptor descriptor,
                                                    VirtualFile importedRoot,
                                                    PackageJsonData data,
                                                    String name,
                                                    boolean hasMatched) {
    String defaultTypings = data.getTypings();
    if (defaultTypings != null) {
      VirtualFile candidate = importedRoot.findFileByRelativePath(defaultTypings);
      final JSModuleDescriptor moduleDescriptor = descriptor.getModuleDescriptor();
      if (moduleDescriptor instanceof JSModuleNameInfo && candidate != null &&
          candidate.equals(((JSModuleNameInfo)moduleDescriptor).getResolvedFile())) {
        return processor.processDescriptor(new JSSimpleImportDescriptor(moduleDescriptor.getModule(), name, descriptor) {
          @Override
          public int getPriority() {
            return hasMatched ? 0 : 1;
          }
        });
      }
    }
    return true;
  }

  /**
   * Extras from contributors and typings go first, then the descriptor itself. A stop during the
   * extras suppresses the descriptor.
   */
  protected final boolean processDescriptorAndContributors(@NotNull JSImportDescriptorProcessor processor,
                                                           @NotNull JSImportDescriptor descriptor) {
    if (!processWithContributors(processor, descriptor)) return false;
    return processor.processDescriptor(descriptor);
  }


  public final void processDescriptorsWithModuleName(@NotNull JSImportDescriptorProcessor processor) {
    processDescriptors(JSImportDescriptorProcessor.createModuleInfoProcessor(processor, myImportType));
  }

  public final void processModuleNames(@NotNull Processor<? super JSModuleNameInfo> processor) {
    processDescriptors(JSImportDescriptorProcessor.moduleInfoWrapper(processor, myImportType));
  }

  /**
   * An external TypeScript module element gets no candidates at all. For everything else the
   * stages run in order, and each stops the rest when it returns false.
   */
  public final void processDescriptors(@NotNull JSImportDescriptorProcessor processor) {
    if (myElementToImport instanceof TypeScriptModule && ((TypeScriptModule)myElementToImport).isExternal()) {
      return;
    }

    if (!processExistingImports(processor)) return;

    if (!processModuleNameUsingPathMappings(processor)) return;

    processModuleNamesWithoutExistingImports(processor);
  }

  /**
   * Subclasses may override this to change or reorder the stages that follow existing imports and
   * path mappings.
   */
  protected boolean processModuleNamesWithoutExistingImports(@NotNull JSImportDescriptorProcessor processor) {
    // A false result here can also mean that the place is outside node_modules (see
    // processModuleNameUsingNodeModules). In that case relative and directory candidates for a
    // node module file are never produced.
    if (!processModuleNameUsingNodeModules(processor)) return false;

    return processDirectImportDescriptors(true, processor);
  }

  /**
   * Reuses specifiers already written in the place module's import declarations, taking each one's
   * text literally with EXACT extension settings. The element must be resolvable through the
   * module that specifier names.
   */
  protected boolean processExistingImports(@NotNull JSImportDescriptorProcessor processor) {
    if (myConfiguration.useExistingImports() && myElementToImport instanceof JSElement) {
      VirtualFile elementToExportFile = myElementToImport.getContainingFile().getVirtualFile();
      // A library element is offered only through imports that resolve to library files, and a
      // project element only through project files.
      boolean isLibraryFile = JSLibraryUtil.isProbableLibraryFile(elementToExportFile, myProject);
      List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(myPlaceModule);
      final Set<PsiElement> visitedModules = new HashSet<>();
      for (ES6ImportDeclaration declaration : declarations) {
        ES6FromClause clause = declaration.getFromClause();
        // A declaration without a from clause contributes nothing.
        Collection<PsiElement> objects = clause == null ? Collections.emptyList() : clause.resolveReferencedElements();
        for (PsiElement object : objects) {
          // Reaching a module already seen from an earlier declaration ends the scan of this
          // declaration's resolved elements.
          if (!visitedModules.add(object)) break;

          if (object instanceof JSFile) {
            JSFile jsFile = (JSFile)object;
            VirtualFile virtualFile = jsFile.getVirtualFile();
            if (virtualFile == null) {
              continue;
            }
            // A library-status mismatch ends the scan of this declaration's remaining resolved
            // elements, not just this one.
            if (JSLibraryUtil.isProbableLibraryFile(virtualFile, myProject) != isLibraryFile) {
              break;
            }
            final Collection<JSImportedElementDescriptor> results = ES6CreateImportUtil.resolveSymbolInModule(
              myElementToImport, myPlaceModule, jsFile);
            // The quoted reference text is unquoted so it can be reused as is. A missing reference
            // becomes the empty string rather than null.
            String path = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
            for (JSImportedElementDescriptor descriptor: results) {
              descriptor = normalizeNameForImportDescriptor(descriptor);
              JSModuleDescriptor info = createModuleDescriptor(path, virtualFile, virtualFile,
                                                               JSModuleNameInfo.ExtensionSettings.EXACT);
              JSSimpleImportDescriptor fixedDescriptor = new JSSimpleImportDescriptor(info, descriptor);
              if (!processor.processDescriptor(fixedDescriptor)) return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns a stop-on-first processor. A descriptor is skipped (true, keep going) if it names a
   * private file inside a package or matches an exclusion; the first other descriptor is stored in
   * the Ref and ends the search (false).
   */
  public static @NotNull JSImportDescriptorProcessor createSearchProcessor(@NotNull Ref<? super JSImportDescriptor> ref,
                                                                           String @NotNull [] excludedNames) {
    boolean hasExcludedNames = excludedNames.length > 0;
    final Set<String> excludedNamesSet = hasExcludedNames ? new HashSet<>() : Collections.emptySet();
    Collection<String> excludePatterns = hasExcludedNames ? new SmartList<>() : Collections.emptyList();
    for (String name : excludedNames) {
      excludedNamesSet.add(name);
      if (name.contains("*")) {
        excludePatterns.add(name);
      }
    }
    PathMatcher matcher = TypeScriptConfigUtil.getPathMatcher(excludePatterns);
    return info -> {
      final JSModuleDescriptor descriptor = info.getModuleDescriptor();
      boolean result = isPrivateModuleFile(info.getModuleDescriptor()) ||
                       hasExcludedNames && isExcludedName(excludedNamesSet, matcher, descriptor);
      if (!result) {
        // A Ref that is already filled means some caller ignored an earlier false and kept
        // emitting. The first result is kept and the misuse is logged.
        if (ref.get() != null) {
          LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
        }
        else {
          ref.set(info);
        }
        return false;
      }
      return true;
    };
  }

  /**
   * The exclusion names come from the place module's code style settings.
   */
  public static @NotNull JSImportDescriptorProcessor createDefaultSearchProcessor(@NotNull Ref<JSImportDescriptor> ref,
                                                                                  @NotNull JSImportPathBuilder builder) {
    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlaceModule).getBlacklistImports();
    return createSearchProcessor(ref, excludedNames);
  }

  /**
   * Tests exact membership first, then glob-style patterns. Pattern matching runs only when a
   * matcher exists and the module name has no '*' of its own.
   */
  public static boolean isExcludedName(@NotNull Set<String> excludedNames,
                                       @Nullable PathMatcher matcher,
                                       @NotNull JSModuleDescriptor info) {
    String path = info.getModuleName();
    if (excludedNames.contains(path)) {
      return true;
    }
    if (matcher != null && !path.contains("*")) {
      if (path.contains(":")) {
        // paths with a prefix like http:// are never matched against the patterns
        return false;
      }
      else {
        try {
          // Paths.get can reject names that are invalid on the current platform. Such a name is
          // logged and treated as not excluded.
          return matcher.matches(Paths.get(path));
        }
        catch (InvalidPathException e) {
          LOGGER.warn(e);
        }
      }
    }
    return false;
  }

  /**
   * @return the resolved module file or directory with descriptors of {@link #myElementToImport},
   * or {@code null} if the element isn't found there
   */
  protected final @Nullable ResolvedElement checkSymbolIn(@NotNull VirtualFile moduleFileOrDirectory) {
    // The imported file itself trivially holds the element, so no symbol resolution is needed.
    if (moduleFileOrDirectory.equals(myFileToImport)) {
      return new ResolvedElement(moduleFileOrDirectory, moduleFileOrDirectory, Collections.singleton(getInfoElementToImport()));
    }

    Collection<VirtualFile> resolvedFiles = Collections.singleton(moduleFileOrDirectory);
    // a directory is resolved as an npm package
    if (moduleFileOrDirectory.isDirectory()) {
      resolvedFiles = resolveFileAsNpmPackage(moduleFileOrDirectory);
    }

    if (resolvedFiles.isEmpty()) return null;
    // If npm-style resolution of the directory lands on the imported file, the element is
    // available there directly.
    VirtualFile candidate = ContainerUtil.find(resolvedFiles, el -> el.equals(myFileToImport));
    if (candidate != null) {
      // If the place's settings don't allow the directory form for this file's extension, the
      // specifier names the resolved file rather than the directory.
      if (!isDirectoryImportAvailable(candidate)) {
        moduleFileOrDirectory = candidate;
      }
      return new ResolvedElement(moduleFileOrDirectory, candidate, Collections.singleton(getInfoElementToImport()));
    }
    // Otherwise the element may be re-exported by one of the resolved files. The first file
    // yielding descriptors wins, and its descriptors are rewritten to the requested local name.
    for (VirtualFile resolvedFile : resolvedFiles) {
      final Collection<JSImportedElementDescriptor> descriptors = ES6CreateImportUtil.resolveSymbolInFile(
        myProject, resolvedFile, myElementToImport, myPlaceModule, myImportType != ES6ImportPsiUtil.ImportExportType.BARE);
      if (!descriptors.isEmpty()) {
        if (!isDirectoryImportAvailable(resolvedFile)) {
          moduleFileOrDirectory = resolvedFile;
        }
        return new ResolvedElement(moduleFileOrDirectory, resolvedFile, ContainerUtil.map(descriptors, this::normalizeNameForImportDescriptor));
      }
    }
    return null;
  }

  /**
   * @param moduleFileOrDirectory a file or a directory the mapping points to
   * @param adjustedFileToImport  the file to import, as adjusted for the mapping
   */
  private @Nullable ResolvedElement resolveSymbolInMapping(@NotNull VirtualFile moduleFileOrDirectory,
                                                           @NotNull VirtualFile adjustedFileToImport,
                                                           boolean isNodeModuleExactMapping) {
    // Three cases. If the mapping points at the adjusted file to import, the element is there
    // directly. An exact node-module mapping resolves the symbol only in that file, without npm
    // directory resolution. Anything else goes through checkSymbolIn.
    if (adjustedFileToImport.equals(moduleFileOrDirectory)) {
      return new ResolvedElement(moduleFileOrDirectory, moduleFileOrDirectory, Collections.singleton(getInfoElementToImport()));
    }
    else if (isNodeModuleExactMapping) {
      final Collection<JSImportedElementDescriptor> descriptors = ES6CreateImportUtil.resolveSymbolInFile(
        myProject, moduleFileOrDirectory, myElementToImport, myPlaceModule, myImportType != ES6ImportPsiUtil.ImportExportType.BARE);
      return descriptors.isEmpty() ? null : new ResolvedElement(moduleFileOrDirectory, moduleFileOrDirectory, descriptors);
    }
    else {
      return checkSymbolIn(moduleFileOrDirectory);
    }
  }

  /**
   * The extension is looked up in the configuration's own, unsorted list. A name with none of
   * those extensions never allows a directory import.
   */
  private boolean isDirectoryImportAvailable(@NotNull VirtualFile resolveCandidate) {
    String extension = JSFileReferencesUtil.findExtension(resolveCandidate.getName(), myConfiguration.extensions());
    if (extension == null) return false;
    return JSModuleDescriptorFactory.isDirectoryImportAvailable(myPlaceModule, extension);
  }

  /**
   * Keeps the descriptor when its imported name already equals the requested one, including both
   * being null. Otherwise it rebuilds the descriptor with the requested name, keeping the exported
   * name, type and prefix.
   */
  protected @NotNull JSImportedElementDescriptor normalizeNameForImportDescriptor(@NotNull JSImportedElementDescriptor descriptor) {
    String name = descriptor.getImportedName();

    if (Objects.equals(name, myImportedName)) return descriptor;
    return new ES6ImportPsiUtil.CreateImportExportInfo(
      descriptor.getExportedName(), myImportedName, descriptor.getImportType(), descriptor.getImportExportPrefixKind());
  }

  /**
   * Yields zero or one file by default. Subclasses may return several candidates; checkSymbolIn
   * tries them in order.
   */
  protected @NotNull Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile moduleFileOrDirectory) {
    return ContainerUtil.createMaybeSingletonList(resolveAsNpmPackage(moduleFileOrDirectory));
  }

  private @Nullable VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile) {
    return JSExactFileReference.resolveForNpmPackages(pathFile, mySearchProcessor);
  }

  /**
   * Tries roots in a fixed order and returns the first path found: the config mapping root, web
   * resource directories, module source roots, and finally the place file's content root. Returns
   * null when none contains the module.
   */
  private @Nullable String getPathRelativeToRoots(@NotNull VirtualFile moduleFile) {
    // When the configuration carries no config, the config for the place file is looked up
    // instead.
    JSConfig config = ObjectUtils.coalesce(myConfiguration.getConfig(),
                                           TypeScriptConfigUtil.getConfigForPsiFile(myPlaceModule.getContainingFile(), true));
    if (config != null) {
      VirtualFile url = getRootFromConfig(config);
      if (url != null) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, Collections.singleton(url), false);
        if (path != null) {
          return path;
        }
      }
    }
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);
    if (pathsConfiguration != null) {
      String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) {
        return path;
      }
    }
    com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForPsiElement(myPlaceModule);
    if (module != null) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      VirtualFile[] sourceRoots = rootManager.getSourceRoots();
      if (sourceRoots.length > 0) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, List.of(sourceRoots), false);
        if (path != null) {
          return path;
        }
      }
    }

    VirtualFile contentRoot = ProjectRootManager.getInstance(myProject).getFileIndex().getContentRootForFile(myPlaceModuleFile);
    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }

  protected @Nullable VirtualFile getRootFromConfig(@Nullable JSConfig config) {
    if (config == null) return null;

    // The mapping root depends on whether the project uses TypeScript 7 or newer.
    return config.getMappingRoot(JSLibraryVersions.isTS7OrNewer(myProject, myPlaceModuleFile));
  }

  protected final @Nullable JSNodeModuleStructure getNodeModuleStructureForImportedFile() {
    return JSNodeModuleStructure.getStructure(myProject, myFileToImport);
  }

  /**
   * The module name is the package-style path that the node module structure assigns to the file
   * or directory.
   */
  protected @NotNull JSModuleDescriptor createNodeModuleDescriptor(@NotNull JSNodeModuleStructure structure,
                                                                   @NotNull VirtualFile moduleOrFileToImport,
                                                                   @NotNull VirtualFile resolvedFile) {
    String path = structure.getNodeModulePath(moduleOrFileToImport);
    return createModuleDescriptor(path, moduleOrFileToImport, resolvedFile);
  }

  /**
   * Returns the list of descriptors for the given mapping.
   *
   * @param baseUrl - mapping root directory
   */
  protected @NotNull Collection<JSImportDescriptor> getImportDescriptorsForMapping(@NotNull VirtualFile baseUrl,
                                                                                   @NotNull JSModulePathSubstitution substitution,
                                                                                   @NotNull String mapping,
                                                                                   boolean isNodeModuleMapping) {
    String pattern = substitution.getPattern();
    if (StringUtil.isEmpty(pattern)) return Collections.emptyList();
    if ("*".equals(pattern) && ("*".equals(mapping) || "./*".equals(mapping))) return Collections.emptyList();

    VirtualFile configDirectory = myConfigFile != null ? myConfigFile.getConfigDirectory() : null;
    boolean isWebBundlerConfig = myConfiguration instanceof WebBundlerOverrideExtensionsConfiguration;
    // Except under a web bundler configuration, a mapping is skipped when
    // JSLibraryUtil.hasAllDirectoriesInPath reports all of its '/'-separated segments in the place
    // file's path, measured from the config directory.
    if (!isWebBundlerConfig && JSLibraryUtil.hasAllDirectoriesInPath(myPlaceModuleFile, mapping.split("/"), configDirectory)) {
      return Collections.emptyList();
    }

    // Backslashes are normalized so the mapping can be split and resolved as a VFS path.
    mapping = FileUtil.toSystemIndependentName(mapping);
    if (mapping.isEmpty()) return Collections.emptyList();

    VirtualFile adjustedFileToImport = adjustFileToImport(mapping);
    VirtualFile placeDirectory = myPlaceModuleFile.getParent();

    // Exact substitutions, and those that also carry an exact mapping, first resolve the mapping
    // as a concrete path, probing extensions. The pattern text itself becomes the specifier.
    if (substitution.isExact() || substitution.includeExactMapping()) {
      // resolve the mapping as an exact path
      VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);
      if (pathFile != null) {
        // Outside node-module mappings, the mapped path must be the imported file or a directory
        // containing it. Otherwise this mapping can't name the file.
        if (!(isNodeModuleMapping || isFromNestedDirectory(pathFile, adjustedFileToImport))) return Collections.emptyList();

        // An index file whose directory contains the place is left to a relative import when the
        // configuration prefers relative paths within the same mapping.
        if (!pathFile.isDirectory() && isIndexFile(pathFile)) {
          VirtualFile parent = pathFile.getParent();
          if (myConfiguration.relativeForSamePathMappings() &&
              isPlaceFromSamePaths(parent)) {
            return Collections.emptyList();
          }
        }
        ResolvedElement resolved = resolveSymbolInMapping(pathFile, adjustedFileToImport, isNodeModuleMapping);
        VirtualFile file = resolved != null ? resolved.resolvedFile : null;
        if (file != null) {
          // An index file in the place's own directory is reached more directly by a relative
          // path.
          if (Objects.equals(placeDirectory, file.getParent()) && isIndexFile(file)) {
            return Collections.emptyList();
          }
          // A mapped module whose re-export graph leads back to the place module would create an
          // import cycle, so it is rejected.
          if (checkCircularDependency(file)) return Collections.emptyList();

          JSModuleDescriptor info = createModuleDescriptor(pattern, pathFile, file, JSModuleNameInfo.ExtensionSettings.EXACT);
          return ContainerUtil.map(resolved.importedDescriptors, el -> new JSSimpleImportDescriptor(info, el));
        }
      }
      // Exact substitutions stop here. Those that only include an exact mapping fall through to
      // wildcard matching.
      if (substitution.isExact()) {
        return Collections.emptyList();
      }
    }

    VirtualFile startDirectory = baseUrl;
    // The path prefix, if any, moves the starting directory below the base URL, or replaces it
    // when the prefix is absolute.
    String pathPrefix = substitution.getPathPrefix(mapping);
    if (pathPrefix != null) {
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(startDirectory, pathPrefix);
    }
    if (startDirectory == null) return Collections.emptyList();

    // An empty list means the start directory is not an ancestor of the file, so the mapping can't
    // reach it.
    List<VirtualFile> parents = collectParents(adjustedFileToImport, startDirectory);
    if (parents.isEmpty()) return Collections.emptyList();

    // A place inside the mapped directory is left to a relative import when the configuration
    // prefers that.
    if (myConfiguration.relativeForSamePathMappings() &&
        isPlaceFromSamePaths(startDirectory)) {
      return Collections.emptyList();
    }

    String partOfString = substitution.getMappedString(mapping);
    // The outermost directory comes first, so the shortest mapped specifier is found first, and
    // the first match returns.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      // A mapped path to the place's own directory is skipped unless a directory is being
      // imported, since the relative form is shorter there.
      if (pathFile.equals(placeDirectory) && !adjustedFileToImport.isDirectory()) {
        // skip mapping to a file from the place directory
        continue;
      }
      // Reaching node_modules/@types through a pattern without "@types/" ends this mapping
      // entirely, so @types packages are only named through a pattern that includes them.
      if (NodeModuleUtil.isTypesDir(pathFile) && NodeModuleUtil.isNodeModules(pathFile.getParent()) && !pattern.contains("@types/")) {
        // use @types only in the directory form
        return Collections.emptyList();
      }
      ResolvedElement resolved = resolveSymbolInMapping(pathFile, adjustedFileToImport, false);
      if (resolved == null) continue;

      // The module's path relative to the start directory is matched against the mapping to
      // recover the text the '*' stood for. applyPattern then puts that text into the import
      // pattern.
      Pair<VirtualFile, String> matchedModuleAndStar =
        findMatchedModuleForPathMapping(startDirectory, pathPrefix, partOfString, substitution, resolved);
      if (matchedModuleAndStar == null) continue;

      JSModuleDescriptor info = createModuleDescriptor(substitution.applyPattern(matchedModuleAndStar.second),
                                                       matchedModuleAndStar.first,
                                                       resolved.resolvedFile,
                                                       myConfiguration.getPathSettings());
      return ContainerUtil.map(resolved.importedDescriptors, el -> new JSSimpleImportDescriptor(info, el));
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Hook for subclasses to substitute another file per mapping. The default ignores the mapping.
   */
  protected @NotNull VirtualFile adjustFileToImport(String mapping) {
    return myFileToImport;
  }

  /**
   * Breadth-first walk over the files each file's imports lead to, as built by
   * JSFileImportsFactory, starting from the resolved module. Returns true as soon as the place
   * module file is reached. The visited set keeps cycles in the graph from looping forever.
   */
  private boolean checkCircularDependency(@NotNull VirtualFile resolvedModuleFile) {
    JSFileImports exports = JSFileImportsFactory.createFileExports(myProject, myConfiguration.getConfig(), resolvedModuleFile);
    Set<VirtualFile> visited = new HashSet<>();
    Deque<VirtualFile> queue = new ArrayDeque<>();
    queue.add(resolvedModuleFile);
    while (!queue.isEmpty()) {
      ProgressManager.checkCanceled();
      VirtualFile file = queue.remove();
      if (!visited.add(file)) continue;

      if (myPlaceModuleFile.equals(file)) return true;
      queue.addAll(exports.getOutFiles(file));
    }
    return false;
  }

  /**
   * Any name starting with "index." counts, such as "index.ts" or "index.d.ts", while "indexer.ts"
   * does not.
   */
  private static boolean isIndexFile(@NotNull VirtualFile file) {
    return file.getName().startsWith("index.");
  }

  /**
   * Strict ancestry: the place file must lie below startDirectory.
   */
  private boolean isPlaceFromSamePaths(@NotNull VirtualFile startDirectory) {
    return VfsUtilCore.isAncestor(startDirectory, myPlaceModuleFile, true);
  }

  /**
   * A mapping that already ends in a known extension is resolved as written. Otherwise each
   * extension is appended in longest-first order, then the bare mapping is tried as a directory or
   * extensionless file. Example: "lib/util" probes "lib/util.d.ts" before "lib/util.ts".
   */
  private @Nullable VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    if (JSFileReferencesUtil.findExtension(mapping, myExtensions) != null) {
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }
    for (String extension : myExtensions) {
      VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
      if (possibleFile != null) return possibleFile;
    }
    return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
  }

  private static @Nullable Pair<@NotNull VirtualFile, @NotNull String> findMatchedModuleForPathMapping(
    @NotNull VirtualFile startDirectory,
    @Nullable String pathPrefix,
    @NotNull String partOfString,
    @NotNull JSModulePathSubstitution substitution,
    @NotNull ResolvedElement resolved) {

    // Candidates are the module path to be named and the resolved file, without duplicates. The
    // first whose relative path matches the mapped pattern is returned with the text that matched
    // '*'.
    JSModulePattern pathSubstitution = JSPathMappingsUtil.createPatternForString(partOfString, substitution.canStartWith());
    SmartList<VirtualFile> candidateModules = new SmartList<>();
    if (resolved.moduleFileOrDirectory != null) {
      candidateModules.add(resolved.moduleFileOrDirectory);
    }
    if (!candidateModules.contains(resolved.resolvedFile)) {
      candidateModules.add(resolved.resolvedFile);
    }

    for (VirtualFile module : candidateModules) {
      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, module, '/');
      // An empty or missing relative path, as when the candidate is the start directory itself,
      // can't match a pattern.
      if (StringUtil.isEmpty(stringToCheckPattern)) continue;

      Pair<JSModulePattern, String> matchedStar = null;
      // For files, the extensionless form is tried first when the pattern expects text after '*',
      // so the star captures the name without its extension. The full path is the fallback.
      if (!module.isDirectory() && shouldTryExtensionlessPath(partOfString, substitution.getPattern())) {
        matchedStar = findMatchedStarForPathMapping(pathPrefix, pathSubstitution, trimImplicitExtension(stringToCheckPattern));
      }
      if (matchedStar == null) {
        matchedStar = findMatchedStarForPathMapping(pathPrefix, pathSubstitution, stringToCheckPattern);
      }
      if (matchedStar != null) {
        return Pair.create(module, matchedStar.second);
      }
    }
    return null;
  }

  /**
   * Null input gives null. With a path prefix, the checked string gets a leading '/' before
   * matching against the single pattern.
   */
  private static @Nullable Pair<JSModulePattern, @Nullable String> findMatchedStarForPathMapping(@Nullable String pathPrefix,
                                                                                                 @NotNull JSModulePattern pathSubstitution,
                                                                                                 @Nullable String stringToCheckPattern) {
    if (stringToCheckPattern == null) return null;
    return JSPathMappingsUtil
      .findMaxElementByPaths((pathPrefix != null ? "/" : "") + stringToCheckPattern, ContainerUtil.createMaybeSingletonList(pathSubstitution));
  }

  /**
   * Returns null for a path without an implicit extension. The caller then falls back to the full
   * path.
   */
  private static @Nullable String trimImplicitExtension(@NotNull String path) {
    String extension = JSFileReferencesUtil.findImplicitExtension(path);
    return extension != null
           ? JSFileReferencesUtil.trimExistingExtension(path, extension)
           : null;
  }

  private static boolean shouldTryExtensionlessPath(@NotNull String mappedPattern, @NotNull String importPattern) {
    int mappedStarIndex = mappedPattern.indexOf('*');
    if (mappedStarIndex >= 0 && mappedStarIndex < mappedPattern.length() - 1) return true;
    int importStarIndex = importPattern.indexOf('*');
    return importStarIndex >= 0 && JSFileReferencesUtil.findImplicitExtension(importPattern.substring(importStarIndex + 1)) != null;
  }

  /**
   * Same file, or dstFile lies under the directory: parentFile itself if a directory, else its
   * parent. The check is non-strict, so the directory itself counts.
   */
  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    if (parentFile.equals(dstFile)) return true;
    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }

    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  /**
   * A non-relative specifier is private when its module file lives in a package under node_modules
   * whose package.json has a non-empty exports map and none of the exports entries matches the
   * specifier.
   */
  private static boolean isPrivateModuleFile(@NotNull JSModuleDescriptor descriptor) {
    PsiElement module = descriptor.getModule();
    VirtualFile moduleFile = module != null ? module.getContainingFile().getVirtualFile() : null;
    if (JSFileReferencesUtil.isRelative(descriptor.getModuleName()) || moduleFile == null) {
      return false;
    }

    VirtualFile nodeModules = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(moduleFile);
    if (nodeModules == null) return false;

    VirtualFile searchDir = moduleFile;
    VirtualFile packageJson = null;
    // Climbs from package.json to package.json, each time stepping to the parent of the package
    // directory. This finds the outermost package.json still inside the closest node_modules, so a
    // nested subpackage's own package.json does not hide the real package.
    do {
      VirtualFile found = PackageJsonUtil.findUpPackageJson(searchDir);
      if (found == null || !VfsUtilCore.isAncestor(nodeModules, found, false)) {
        break;
      }
      packageJson = found;
      searchDir = found.getParent().getParent();
      if (searchDir == null || searchDir.equals(nodeModules)) break;
    }
    while (true);
    if (packageJson == null) return false;

    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    JSModulePathMappings<JSModulePathSubstitution> exports = data.getExports();
    return !exports.isEmpty() && exports.findMaxElementByPaths(descriptor.getModuleName()) == null;
  }

  /**
   * The result decides whether later stages run. Unless stopped earlier, it is true only when the
   * place file itself has a node_modules directory in its path.
   */
  protected final boolean processModuleNameUsingNodeModules(@NotNull JSImportDescriptorProcessor processor) {
    JSNodeModuleStructure nodeModuleStructure = getNodeModuleStructureForImportedFile();
    if (nodeModuleStructure == null) return true;

    if (!processModuleUsingNodeModules(processor, nodeModuleStructure)) return false;
    // Continue looking for a nested 'node_modules' if a path like 'cycle-1/node_modules/cycle-1/cycle-2/node_modules/cycle-2/brr'
    // is hit and the library root is 'cycle-1'.
    return NodeModuleUtil.hasNodeModulesDirInPath(myPlaceModuleFile, null);
  }

  /**
   * Order: the package directory itself, then type definitions when the file is not at the package
   * top level, then each level from the package down to the file. The visited set keeps any
   * resolved file from being offered twice.
   */
  protected boolean processModuleUsingNodeModules(@NotNull JSImportDescriptorProcessor processor,
                                                  @NotNull JSNodeModuleStructure nodeModuleStructure) {
    VirtualFile moduleDirectory = nodeModuleStructure.moduleDirectory;
    Set<VirtualFile> visited = new HashSet<>();
    if (!processForNodeModuleCandidate(processor, nodeModuleStructure, moduleDirectory, visited)) return false;
    if (!moduleDirectory.equals(myFileToImport.getParent())) {
      // processTypeDefinitions returns true when the processor has stopped, the reverse of the
      // usual convention, hence the unnegated test.
      if (processTypeDefinitions(processor, nodeModuleStructure, moduleDirectory, visited)) return false;
    }

    return processHierarchy(moduleDirectory, (candidate, resolved, descriptor) -> {
      if (!visited.add(resolved)) return true;
      return processForResolvedNodeModuleCandidate(processor, nodeModuleStructure, descriptor, candidate, resolved);
    });
  }

  /**
   * @return {@code true} if the processor has stopped
   */
  private boolean processTypeDefinitions(@NotNull JSImportDescriptorProcessor processor,
                                         @NotNull JSNodeModuleStructure nodeModuleStructure,
                                         VirtualFile moduleDirectory,
                                         Set<VirtualFile> visited) {
    // Runs only for packages named "next", unless the registry key enables it for every package.
    if (!Registry.is("typescript.process.every.type.definitions.in.nodemodules") &&
        !moduleDirectory.getName().equals("next")) {
      return false;
    }
    // A definition file named after the requested local name is tried first, as written and then
    // lower-cased.
    String dtsCandidateName = myImportedName + ".d.ts";
    VirtualFile dtsCandidate = moduleDirectory.findChild(dtsCandidateName);
    if (dtsCandidate == null) {
      dtsCandidate = moduleDirectory.findChild(dtsCandidateName.toLowerCase(Locale.ROOT));
    }
    if (dtsCandidate != null) {
      if (!processForNodeModuleCandidate(processor, nodeModuleStructure, dtsCandidate, visited)) {
        return true;
      }
    }
    VirtualFile[] files = moduleDirectory.getChildren();
    // Files sort before directories (false before true), then by name, so the order is
    // deterministic.
    ContainerUtil.sort(files, Comparator.comparing(VirtualFile::isDirectory).thenComparing(VirtualFile::getName));
    for (VirtualFile candidate : files) {
      if (candidate.isDirectory() || TypeScriptUtil.isDefinitionFile(candidate)) {
        if (!processForNodeModuleCandidate(processor, nodeModuleStructure, candidate, visited)) {
          return true;
        }
      }
    }
    return false;
  }

  protected boolean processForNodeModuleCandidate(@NotNull JSImportDescriptorProcessor processor,
                                                  @NotNull JSNodeModuleStructure structure,
                                                  @NotNull VirtualFile moduleCandidate,
                                                  @NotNull Set<? super VirtualFile> visited) {
    // The imported file itself is handled by the hierarchy walk in processModuleUsingNodeModules.
    if (moduleCandidate.equals(myFileToImport)) return true;
    ResolvedElement resolved = checkSymbolIn(moduleCandidate);
    // Deduplicates on the resolved file, since a directory and its entry file both lead to the
    // same file.
    if (resolved == null || !visited.add(resolved.resolvedFile)) return true;

    for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
      if (!processForResolvedNodeModuleCandidate(processor, structure, descriptor, moduleCandidate, resolved.resolvedFile)) return false;
    }
    return true;
  }

  protected boolean processForResolvedNodeModuleCandidate(@NotNull JSImportDescriptorProcessor processor,
                                                          @NotNull JSNodeModuleStructure structure,
                                                          @NotNull JSImportedElementDescriptor elementDescriptor,
                                                          @NotNull VirtualFile moduleCandidate,
                                                          @NotNull VirtualFile resolvedCandidate) {
    JSModuleDescriptor info = createNodeModuleDescriptor(structure, moduleCandidate, resolvedCandidate);
    if (!processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(info, elementDescriptor))) return false;
    return true;
  }

  /**
   * Checks every level from the topmost directory below parentToStop down to the imported file,
   * outermost first. Nothing is processed when parentToStop is not an ancestor.
   */
  protected final boolean processHierarchy(@NotNull VirtualFile parentToStop, @NotNull HierarchyProcessor parentFileProcessor) {
    return processElements(ContainerUtil.reverse(collectParents(myFileToImport, parentToStop)), parentFileProcessor);
  }


  /**
   * Elements in which checkSymbolIn can't find the element are skipped. Every descriptor of a
   * resolving element goes to the processor, and the first false ends the walk.
   */
  protected final boolean processElements(@NotNull List<VirtualFile> elementsToProcess, @NotNull HierarchyProcessor fileProcessor) {
    for (VirtualFile moduleFileOrDirectory : elementsToProcess) {
      ProgressManager.checkCanceled();
      ResolvedElement resolved = checkSymbolIn(moduleFileOrDirectory);
      if (resolved != null) {
        for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
          if (!fileProcessor.process(resolved.moduleFileOrDirectory, resolved.resolvedFile, descriptor)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Includes dstFile and excludes parentToStop. Returns an empty list when parentToStop is never
   * reached. Example: /r/a/b/x.ts with stop /r gives [x.ts, b, a].
   */
  protected static @NotNull List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile parentToStop) {
    List<VirtualFile> parents = new SmartList<>(dstFile);
    boolean hasParent = false;
    for (VirtualFile parent = dstFile.getParent(); parent != null; parent = parent.getParent()) {
      ProgressManager.checkCanceled();
      if (parentToStop.equals(parent)) {
        hasParent = true;
        break;
      }
      parents.add(parent);
    }
    if (!hasParent) return ContainerUtil.emptyList();

    return parents;
  }

  /**
   * Tries, in order: a symlink in node_modules beside the place's package.json; a symlink or
   * publish-directory link under the main module root above the common ancestor; a Yarn PnP
   * install directory equal to the referenced root. The first hit decides the kind of linked
   * project.
   */
  protected @Nullable JSLinkedProject getLinkedProject(@NotNull VirtualFile referencedRoot,
                                                       @Nullable VirtualFile placePackageJson,
                                                       @Nullable String importPackageName) {
    if (importPackageName != null && placePackageJson != null) {

      VirtualFile linkedPackage = getNodeModulesLinkedPackage(referencedRoot, placePackageJson, importPackageName);
      if (linkedPackage != null) {
        return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
      }

      VirtualFile commonParent = VfsUtilCore.getCommonAncestor(referencedRoot, placePackageJson.getParent());
      // look up the main module root above the common parent
      VirtualFile rootProject = NodeModuleUtil.findMainModuleRoot(myProject, commonParent);
      if (rootProject != null) {
        final VirtualFile commonPackageJson = rootProject.findChild(PackageJsonUtil.FILE_NAME);
        linkedPackage = getNodeModulesLinkedPackage(referencedRoot, commonPackageJson, importPackageName);
        if (linkedPackage != null) {
          return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
        }
        linkedPackage = getCustomRootLinkedPackage(referencedRoot, commonPackageJson, importPackageName);
        if (linkedPackage != null) {
          return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
        }
      }

      VirtualFile dir = YarnPnpManager.getInstance(myProject).findInstalledPackageDir(placePackageJson, importPackageName);
      if (referencedRoot.equals(dir)) {
        return new JSReferenceProject(referencedRoot, importPackageName);
      }
    }
    return null;
  }

  /**
   * Applies only when the referenced package.json declares a publish directory. The link is then
   * sought at ".pnpm/node_modules/<name>" under the common node_modules.
   */
  private static @Nullable VirtualFile getCustomRootLinkedPackage(VirtualFile referencedRoot,
                                                                  VirtualFile commonPackageJson,
                                                                  String importPackageName) {
    VirtualFile referencedPackageJson = referencedRoot.findChild(PackageJsonUtil.FILE_NAME);
    if (referencedPackageJson == null) return null;
    PackageJsonData packageJson = PackageJsonData.getOrCreate(referencedPackageJson);
    String publishConfigDirectory = packageJson.getPublishConfigDirectory();
    if (publishConfigDirectory == null) return null;
    String pnpmPackageName = ".pnpm/node_modules/" + importPackageName;
    return getNodeModulesLinkedPackage(referencedRoot, commonPackageJson, pnpmPackageName);
  }

  public final @NotNull List<JSImportDescriptor> getNodeModulesMappings(@NotNull VirtualFile baseUrl,
                                                                        @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings) {
    return getMappingsForBaseUrl(Collections.singleton(baseUrl), mappings, true);
  }

  public final @NotNull List<JSImportDescriptor> getMappingsForBaseUrl(@NotNull VirtualFile baseUrl,
                                                                       @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings) {
    return getMappingsForBaseUrl(Collections.singleton(baseUrl), mappings, false);
  }

  public final @NotNull List<JSImportDescriptor> getMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                                             @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings) {
    return getMappingsForBaseUrl(baseUrls, mappings, false);
  }

  /**
   * Empty when path mappings are disabled. Otherwise it collects descriptors for every
   * substitution, non-empty mapping and base URL, then sorts them best first with compareMappings.
   */
  private @NotNull List<JSImportDescriptor> getMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                                        @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings,
                                                                        boolean nodeModuleMappings) {
    if (!myConfiguration.usePathMappings()) return Collections.emptyList();
    List<Pair<@NotNull JSImportDescriptor, @NotNull String>> candidates = new SmartList<>();

    for (JSModulePathSubstitution substitution : mappings.getSubstitutions()) {
      ProgressManager.checkCanceled();
      for (JSModuleMapping moduleMapping : substitution.getMappings()) {
        String mapping = moduleMapping.getMapping();
        if (StringUtil.isEmpty(mapping)) continue;

        for (VirtualFile baseUrl : baseUrls) {
          Collection<JSImportDescriptor> currentCandidates =
            getImportDescriptorsForMapping(baseUrl, substitution, mapping, nodeModuleMappings);
          for (JSImportDescriptor candidate : currentCandidates) {
            candidates.add(Pair.create(candidate, mapping));
          }
        }
      }
    }
    // Collections.sort is stable, so candidates that compare equal keep their collection order.
    Collections.sort(candidates, (el, el2) ->
      compareMappings(el.first.getModuleDescriptor(), el.second, el2.first.getModuleDescriptor(), el2.second));
    return ContainerUtil.map(candidates, el -> el.first);
  }

  /**
   * Chooses module to import.
   */
  private static int compareMappings(@Nullable JSModuleDescriptor oldInfo,
                                     @Nullable String oldMapping,
                                     @NotNull JSModuleDescriptor newInfo,
                                     @NotNull String newMapping) {
    if (oldInfo == null || oldMapping == null) return 1;
    String oldInfoPath = oldInfo.getModuleName();
    String newInfoPath = newInfo.getModuleName();

    if (!oldMapping.equals(newMapping)) {
      if (newInfoPath.startsWith(oldInfoPath + "/")) {
        // prefer the parent module path
        return -1;
      }
      if (oldInfoPath.startsWith(newInfoPath + "/")) {
        // prefer the parent module path
        return 1;
      }
      if (oldMapping.startsWith(newMapping)) {
        // prefer the longer mapping, like lib/foo/* over foo/*
        return -1;
      }
      if (newMapping.startsWith(oldMapping)) {
        return 1;
      }
    }
    // shorter import should be preferred
    return oldInfoPath.length() - newInfoPath.length();
  }

  /**
   * Wraps the module in a descriptor for the element itself and routes it through contributors
   * before emitting.
   */
  protected final boolean processWithModuleDescriptor(@NotNull JSImportDescriptorProcessor processor, @NotNull JSModuleDescriptor info) {
    return processDescriptorAndContributors(processor, createSimpleDescriptor(info));
  }

  protected @NotNull JSImportDescriptor createSimpleDescriptor(@NotNull JSModuleDescriptor info) {
    return new JSSimpleImportDescriptor(info, getInfoElementToImport());
  }

  /**
   * BARE imports, and elements with neither an exported name nor a requested local name, get the
   * shared bare descriptor. Otherwise the descriptor carries both names, the import type and the
   * prefix.
   */
  protected @NotNull JSImportedElementDescriptor getInfoElementToImport() {
    if (myImportType == ES6ImportPsiUtil.ImportExportType.BARE) {
      return ES6ImportPsiUtil.BARE_INFO;
    }

    String elementName = myElementToImport instanceof JSElement ? ES6ImportPsiUtil.getExportedElementName(myElementToImport) : null;
    if (elementName == null && myImportedName == null) return ES6ImportPsiUtil.BARE_INFO;
    return new ES6ImportPsiUtil.CreateImportExportInfo(elementName, myImportedName, myImportType, myImportPrefix);
  }

  /**
   * Looks for node_modules/<packageName> beside the given package.json. It is accepted only when
   * it is a different VFS entry whose canonical file is the referenced root, that is, a link to
   * it. Example: /w/app/node_modules/lib linked to /w/lib returns the link.
   */
  protected static @Nullable VirtualFile getNodeModulesLinkedPackage(@NotNull VirtualFile referencedRoot,
                                                                     @Nullable VirtualFile placePackageJson,
                                                                     @Nullable String packageName) {
    if (packageName != null && placePackageJson != null) {
      VirtualFile parent = placePackageJson.getParent();
      VirtualFile nodeModules = parent.findChild("node_modules");
      if (nodeModules == null) return null;
      VirtualFile linkedPackage = nodeModules.findFileByRelativePath(packageName);
      if (linkedPackage == null || referencedRoot.equals(linkedPackage)) {
        return null;
      }
      else if (!Objects.equals(linkedPackage.getCanonicalFile(), referencedRoot)) {
        return null;
      }

      return linkedPackage;
    }
    return null;
  }

  /**
   * Uses the config's own mappings resolved from its mapping root. Without a config or a root this
   * stage adds nothing and the search continues.
   */
  private boolean processModuleNameUsingPathMappings(@NotNull JSImportDescriptorProcessor processor) {
    if (myConfigFile == null) return true;

    VirtualFile baseUrl = getRootFromConfig(myConfigFile);
    if (baseUrl == null) return true;
    @NotNull JSModulePathMappings<JSModulePathSubstitution> mappings = myConfigFile.getPathMappings();
    for (JSImportDescriptor descriptor : getMappingsForBaseUrl(baseUrl, mappings)) {
      if (!processor.processDescriptor(descriptor)) return false;
    }
    return true;
  }

  /**
   * moduleFileOrDirectory is what the specifier names, a directory or file, and may be null.
   * resolvedFile is the file where the element was found. The descriptors say how the element is
   * imported from there.
   */
  public static final class ResolvedElement {
    final VirtualFile moduleFileOrDirectory;
    final VirtualFile resolvedFile;
    final Collection<JSImportedElementDescriptor> importedDescriptors;

    public ResolvedElement(@Nullable VirtualFile moduleFileOrDirectory,
                           @NotNull VirtualFile resolvedFile,
                           @NotNull Collection<JSImportedElementDescriptor> descriptors) {
      this.moduleFileOrDirectory = moduleFileOrDirectory;
      this.resolvedFile = resolvedFile;
      importedDescriptors = descriptors;
    }
  }

  /**
   * Receives each resolved candidate. Returning false stops the walk in processElements.
   */
  protected interface HierarchyProcessor {
    boolean process(@NotNull VirtualFile moduleFileOrDirectory,
                    @NotNull VirtualFile resolvedFile,
                    @NotNull JSImportedElementDescriptor descriptor);
  }
}
