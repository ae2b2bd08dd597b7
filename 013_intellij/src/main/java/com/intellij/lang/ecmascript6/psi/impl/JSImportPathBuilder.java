/*
 * Produces candidate module specifiers for importing a target file, or a symbol inside it, at a
 * given PSI place, and passes each candidate as a JSModuleNameInfo to a Processor that can end the
 * search by returning false. createBuilder picks the TypeScript or plain-JS subclass, and
 * processModuleNames starts the walk through processDirectModuleNames. When node resolution is on,
 * that method first climbs the target's parent directories and names each one that resolves to the
 * target. It then names the target file itself. For each location it emits names in a fixed order:
 * extension contributors first, then a root-relative path, then a "./"-style relative path.
 * createSearchProcessor supplies a processor that keeps the first acceptable name.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the import context fixed at construction; subclasses may override processRootPaths,
 * useNodeResolution and processModuleNames to add or change candidates.
 */
public abstract class JSImportPathBuilder {
  @NotNull
  protected final PsiElement myPlace;
  @NotNull
  protected final VirtualFile myPlaceFile;
  @Nullable
  protected final PsiElement myElementToImport;
  @NotNull
  protected final VirtualFile myFileToImport;
  @NotNull
  protected final Project myProject;
  @NotNull
  protected final PsiFile myPlacePsiFile;

  public JSImportPathBuilder(@NotNull final PsiElement place, @Nullable PsiElement elementToImport, @NotNull VirtualFile fileToImport) {
    myProject = place.getProject();
    // The original file is used so that a copied PSI file still yields the real file and its
    // virtual file for path computations.
    myPlacePsiFile = place.getContainingFile().getOriginalFile();
    myPlace = place;
    myPlaceFile = myPlacePsiFile.getVirtualFile();
    myElementToImport = elementToImport;
    myFileToImport = fileToImport;
  }

  @NotNull
  static JSImportPathBuilder createBuilder(@NotNull PsiElement place,
                                           @Nullable PsiElement toImport,
                                           @NotNull VirtualFile dstFile,
                                           @Nullable TypeScriptConfig configFile) {
    // The dialect of the place, not of the target file, decides which builder is used.
    return DialectDetector.isTypeScript(place)
           ? new TypeScriptImportPathBuilder(place, toImport, dstFile, configFile)
           : new JSModuleImportPathBuilder(place, toImport, dstFile);
  }

  @NotNull
  public static JSImportPathBuilder createBuilder(@NotNull PsiElement place,
                                                  @Nullable PsiElement toImport,
                                                  @NotNull VirtualFile dstFile) {
    PsiFile myPlacePsiFile = place.getContainingFile().getOriginalFile();
    // A tsconfig is looked up only for TypeScript places; plain JS builders never receive one.
    TypeScriptConfig configFile = DialectDetector.isTypeScript(myPlacePsiFile)
                                  ? TypeScriptConfigUtil.getConfigForPsiFile(myPlacePsiFile)
                                  : null;
    return createBuilder(place, toImport, dstFile, configFile);
  }

  @Nullable
  protected JSModuleNameInfo processRootPaths(@NotNull VirtualFile moduleFileOrDirectory,
                                              @NotNull VirtualFile resolvedModuleFile) {
    // Yields null when no resource directory, source root or content root gives a path, so that
    // location gets no absolute-style candidate.
    String rootPath = getPathRelativeToRoots(moduleFileOrDirectory);
    if (rootPath != null) {
      return new JSModuleNameInfo(rootPath, moduleFileOrDirectory, resolvedModuleFile, myPlace);
    }
    return null;
  }

  protected final void processDirectModuleNames(boolean checkNodeResolution, @NotNull Processor<JSModuleNameInfo> processor) {
    if (checkNodeResolution && useNodeResolution()) {
      // A false result means the processor has already stopped, so the target file itself is not
      // offered.
      if (!processWithNodeResolution(processor)) {
        return;
      }
    }
    processForModuleFile(processor, myFileToImport, myFileToImport);
  }

  private boolean processWithNodeResolution(@NotNull Processor<JSModuleNameInfo> processor) {
    VirtualFile moduleFileOrDirectory = myFileToImport.getParent();
    VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(moduleFileOrDirectory);
    // When the place lies inside the target's own directory, the upward walk is skipped and only
    // the file itself is named.
    if (VfsUtilCore.isAncestor(moduleFileOrDirectory, myPlaceFile, true)) {
      /*
       Example:
       moduleFileOrDirectory = /path/node_modules/@package/subpackage/lib/module
       myPlaceFile = /path/node_modules/@package/subpackage/lib/module/file.js
      */
      return true;
    }
    VirtualFile placeDirectory = myPlaceFile.getParent();
    // Climbs from the target's parent and stops at the content root, at the place's directory or
    // at the top; for target /p/lib/a/index.js, place /p/src/x.js and content root /p, it tries
    // /p/lib/a, then /p/lib, and stops at /p.
    while (moduleFileOrDirectory != null
           && !(sourceRoot != null && sourceRoot.equals(moduleFileOrDirectory))
           && !moduleFileOrDirectory.equals(placeDirectory)) {
      VirtualFile resolvedModuleFile = checkSymbolAndGetFile(moduleFileOrDirectory);
      // Only directories that resolve to the target, or to a file exposing the imported symbol,
      // produce names.
      if (resolvedModuleFile != null && !processForModuleFile(processor, moduleFileOrDirectory, resolvedModuleFile)) {
        return false;
      }
      moduleFileOrDirectory = moduleFileOrDirectory.getParent();
    }
    return true;
  }

  private boolean processForModuleFile(@NotNull Processor<JSModuleNameInfo> processor,
                                       VirtualFile moduleFileOrDirectory,
                                       VirtualFile resolvedModuleFile) {
    // Contributor names come before the others, so a search processor that takes the first hit
    // prefers them.
    if (!processExtensionsForModuleFile(processor, moduleFileOrDirectory, resolvedModuleFile)) {
      return false;
    }

    if (JSCodeStyleSettings.isUseAbsolutePath(myPlace)) {
      JSModuleNameInfo rootModuleInfo = processRootPaths(moduleFileOrDirectory, resolvedModuleFile);
      if (rootModuleInfo != null && !processor.process(rootModuleInfo)) {
        return false;
      }
    }

    // When no relative path exists, the path to the target file is tried next, then its bare name,
    // and the info is re-pointed at the target file itself.
    String externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, moduleFileOrDirectory, '/');
    if (externalModuleName == null) {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceFile, myFileToImport, '/');
      if (externalModuleName == null) {
        externalModuleName = myFileToImport.getName();
      }

      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }
    // A bare path such as "utils/a" becomes "./utils/a", while "../a" or a separator-rooted path
    // is left unchanged.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(File.separator)) {
      externalModuleName = "./" + externalModuleName;
    }
    return processor.process(new JSModuleNameInfo(externalModuleName, moduleFileOrDirectory, resolvedModuleFile, myPlace));
  }

  private boolean processExtensionsForModuleFile(@NotNull Processor<JSModuleNameInfo> processor,
                                                 @NotNull VirtualFile moduleFileOrDirectory,
                                                 @NotNull VirtualFile resolvedModuleFile) {
    // Contributors are consulted in their sorted order; a null or empty path from one is skipped,
    // and each name found is recorded against myFileToImport.
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      if (contributor.isApplicable(myPlace)) {
        final String contributorModulePath = contributor.getModulePath(myPlace, moduleFileOrDirectory, resolvedModuleFile);
        if (!StringUtil.isEmpty(contributorModulePath) &&
            !processor.process(new JSModuleNameInfo(contributorModulePath, myFileToImport, myPlace))) {
          return false;
        }
      }
    }
    return true;
  }

  @NotNull
  protected JSModuleNameInfo getPathForRoot(@NotNull VirtualFile moduleFileOrDirectory,
                                            @NotNull VirtualFile resolvedModuleFile,
                                            @NotNull VirtualFile rootFile) {
    // Gives a path relative to the supplied root, falling back to the target file when the module
    // location has no relative path.
    String path = VfsUtilCore.findRelativePath(rootFile, moduleFileOrDirectory, '/');
    if (path == null) {
      path = VfsUtilCore.findRelativePath(rootFile, myFileToImport, '/');
    }
    return new JSModuleNameInfo(path, moduleFileOrDirectory, resolvedModuleFile, myPlace);
  }

  protected boolean useNodeResolution() {
    return JSCodeStyleSettings.isUseNodeResolution(myPlace);
  }

  public void processModuleNames(@NotNull final Processor<JSModuleNameInfo> processor) {
    processDirectModuleNames(true, processor);
  }

  @NotNull
  public static Processor<JSModuleNameInfo> createSearchProcessor(final Ref<JSModuleNameInfo> ref, final String[] excludedNames) {
    return (moduleNameInfo) -> {
      if (moduleNameInfo.isValid() && (excludedNames.length == 0 || !ArrayUtil.contains(moduleNameInfo.getModuleName(), excludedNames))) {
        ref.set(moduleNameInfo);
        return false;
      }
      return true;
    };
  }

  @Nullable
  protected final VirtualFile checkSymbolAndGetFile(@NotNull VirtualFile moduleFileOrDirectory) {
    VirtualFile resolvedFile = moduleFileOrDirectory;
    // A directory is resolved as an npm package, using the imported element's dialect or, when
    // there is no element, the place's dialect.
    if (moduleFileOrDirectory.isDirectory()) {
      resolvedFile = resolveAsNpmPackage(moduleFileOrDirectory, myElementToImport == null ? myPlace : myElementToImport);
    }
    if (resolvedFile == null) {
      return null;
    }
    if (resolvedFile.equals(myFileToImport)) {
      return resolvedFile;
    }

    // Without an element to import, only a location resolving exactly to the target file
    // qualifies.
    if (myElementToImport == null) {
      return null;
    }

    // Otherwise a different file qualifies only if the element can be found in it for this place.
    if (ES6CreateImportUtil.checkSymbolInFile(myProject, resolvedFile, myElementToImport, myPlace)) {
      return resolvedFile;
    }
    return null;
  }

  @Nullable
  private VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile, @NotNull PsiElement context) {
    // TypeScript contexts use a TypeScript-specific node_modules search processor; others use the
    // shared default instance.
    NodeModuleDirectorySearchProcessor processor = DialectDetector.isTypeScript(context)
                                                   ? new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(myProject)
                                                   : NodeModuleDirectorySearchProcessor.PROCESSOR;
    return JSExactFileReference.resolveForNpmPackages(pathFile, processor);
  }

  @Nullable
  private String getPathRelativeToRoots(@NotNull VirtualFile moduleFile) {
    // Candidate roots are tried in order: web resource directories, then the module's source
    // roots, then the content root of the place file; the first one that gives a path wins.
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);
    if (pathsConfiguration != null) {
      String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) return path;
    }

    Module module = ModuleUtilCore.findModuleForPsiElement(myPlace);
    if (module != null) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      VirtualFile[] sourceRoots = rootManager.getSourceRoots();
      if (sourceRoots.length > 0) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, ContainerUtil.newArrayList(sourceRoots), false);
        if (path != null) return path;
      }
    }

    final VirtualFile contentRoot =
      ProjectRootManager.getInstance(myProject).getFileIndex().getContentRootForFile(myPlaceFile);

    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }

  @Nullable
  public static VirtualFile getDirectoryToCalcModuleNameInNodeModules(@NotNull PsiFile placePsiFile,
                                                                      VirtualFile moduleDirectory) {
    final VirtualFile placeFile = placePsiFile.getVirtualFile();
    VirtualFile current = moduleDirectory;
    VirtualFile nodeModulesDirectory = null;
    // The starting directory counts as "@types" only by its own name; node_modules is searched for
    // from its parent upward.
    VirtualFile directoryToCalcModuleName = "@types".equals(current.getName()) ? current : null;
    while (current != null) {
      current = current.getParent();
      // Reaching the top ends the loop on the next check with no node_modules found.
      if (current == null) continue;
      String name = current.getName();
      if ("@types".equals(name)) {
        directoryToCalcModuleName = current;
      }
      else if ("node_modules".equals(current.getName())) {
        nodeModulesDirectory = current;
        break;
      }
    }
    if (nodeModulesDirectory == null) {
      return null;
    }
    if (directoryToCalcModuleName == null) {
      directoryToCalcModuleName = nodeModulesDirectory;
    }
    VirtualFile parentOfNodeModules = nodeModulesDirectory.getParent();
    // The place must lie strictly below the directory containing node_modules, otherwise that
    // node_modules is not reachable from the place and null is returned.
    if (!VfsUtilCore.isAncestor(parentOfNodeModules, placeFile, true)) {
      return null;
    }
    return directoryToCalcModuleName;
  }
}
