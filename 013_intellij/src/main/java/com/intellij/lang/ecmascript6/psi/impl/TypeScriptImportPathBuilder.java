/*
 * Builds TypeScript module names under which myFileToImport can be imported from the place file,
 * on top of the shared JSImportPathBuilder state (myFileToImport, myPlaceFile, myElementToImport,
 * myPlace). The tsconfig, when present, adds candidates from its "paths" mappings resolved against
 * baseUrl, keeping the one with the shortest path. Node module directories are walked for
 * declaration files, and "@types" folder names are turned back into scoped package names.
 * Root-relative names are computed from baseUrl or the config directory instead of the inherited
 * roots.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportPathBuilder extends JSImportPathBuilder {
  /**
   * The tsconfig from the configuration, or null; when null, path mappings are skipped and root
   * paths fall back to the base class.
   */
  @Nullable private final TypeScriptConfig myConfigFile;

  public TypeScriptImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    super(configuration);
    myConfigFile = configuration.getTsConfig();
  }

  @Override
  protected boolean useNodeResolution() {
    // The base class can veto node resolution; otherwise no config means node resolution, and a
    // config needs NODE resolution or a CommonJS module target, so classic resolution with an ES
    // module target gives false.
    if (!super.useNodeResolution()) return false;
    if (myConfigFile == null) return true;
    TypeScriptConfig.ModuleResolution resolution = myConfigFile.getResolution();
    if (resolution == TypeScriptConfig.ModuleResolution.NODE) return true;
    return TypeScriptConfig.ModuleTarget.COMMON_JS == myConfigFile.getModule();
  }

  @Override
  public void processModuleNamesWithoutExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    // Runs after the existing imports (see processModuleNames). Each stage returns false once the
    // processor asks to stop. Order sets priority: path mappings, then node_modules, then the
    // inherited names.
    if (myConfigFile != null) {
      // At most one name comes from the path mappings: the best one picked across all patterns.
      JSModuleNameInfo mapping = getModuleNameUsingPathMappings();
      if (mapping != null && !processor.process(mapping)) {
        return;
      }
    }

    // False here means the processor asked to stop, so the inherited names are not offered.
    if (!processModuleNameUsingNodeModules(processor)) return;
    super.processModuleNamesWithoutExistingImports(processor);
  }

  /**
   * The folder the config's sources are counted from in its output: the nearest folder holding every file the config
   * lists, else the config's directory.
   */
  public static VirtualFile detectRootDir(@NotNull com.intellij.openapi.project.Project project, @NotNull TypeScriptConfig config) {
    VirtualFile root = null;
    for (VirtualFile file : config.getFileList()) {
      VirtualFile parent = file.getParent();
      root = root == null ? parent : parent == null ? root : VfsUtilCore.getCommonAncestor(root, parent);
    }
    // An empty file list, or one whose files all lack a parent, falls back to the config
    // directory.
    return root != null ? root : config.getConfigDirectory();
  }

  @Nullable
  private JSModuleNameInfo getModuleNameUsingPathMappings() {
    if (myConfigFile == null) return null;
    VirtualFile baseUrl = myConfigFile.getBaseUrl();
    if (baseUrl == null) return null;

    JSModuleNameInfo result = null;

    // Every pattern and mapping pair is tried; shouldUseNewMapping keeps the candidate with the
    // shortest path, and the earlier one on a tie.
    for (JSModulePathSubstitution pathSubstitution : myConfigFile.getPaths()) {
      String pattern = pathSubstitution.getPattern();
      if (StringUtil.isEmpty(pattern)) continue;

      for (String mapping : pathSubstitution.getMappings()) {
        if (StringUtil.isEmpty(mapping)) continue;

        JSModuleNameInfo possibleMapping = getModuleNameForMapping(baseUrl, pattern, mapping);

        if (possibleMapping != null && shouldUseNewMapping(result, possibleMapping)) {
          result = possibleMapping;
        }
      }
    }
    return result;
  }

  @Nullable
  private JSModuleNameInfo getModuleNameForMapping(@NotNull VirtualFile baseUrl, @NotNull String pattern, @NotNull String mapping) {
    mapping = FileUtil.toSystemIndependentName(mapping);
    final int starIndex = mapping.indexOf("*");
    // Patterns of fewer than two characters are rejected before any file lookup.
    if (pattern.length() < 2) {
      return null;
    }

    // A mapping without a star names one file or directory; the pattern itself becomes the module
    // name, and only if the file to import is that target or lies under its directory.
    if (starIndex < 0) {
      VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);
      if (pathFile == null) {
        return null;
      }
      VirtualFile file = isFromNestedDirectory(pathFile, myFileToImport) ? checkSymbolAndGetFile(pathFile) : null;
      return file == null ? null : createModuleNameInfo(pattern, pathFile, file);
    }

    String firstPart = mapping.substring(0, starIndex);
    int separatorIndex = firstPart.lastIndexOf('/');

    VirtualFile startDirectory = baseUrl;
    boolean hasSeparatorInFirstPart = separatorIndex >= 0;

    if (hasSeparatorInFirstPart) {
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, firstPart.substring(0, separatorIndex));
    }

    if (startDirectory == null) return null;
    List<VirtualFile> parents = collectParents(myFileToImport, startDirectory);
    // Empty when startDirectory is not an ancestor of the file to import, so the mapping cannot
    // reach it.
    if (parents.isEmpty()) return null;
    VirtualFile placeDirectory = myPlaceFile.getParent();
    String partOfString = mapping.substring(hasSeparatorInFirstPart ? separatorIndex : 0);

    // Reversed so the walk goes from the directory just below startDirectory down to the file
    // itself, trying shorter names first; the first candidate that matches and resolves wins.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      // The place file's own directory is skipped as a candidate.
      if (pathFile.equals(placeDirectory)) continue;

      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, pathFile, '/');
      if (StringUtil.isEmpty(stringToCheckPattern)) continue;
      JSModulePattern pathSubstitution = JSPathMappingsUtil.createPatternForString(partOfString);

      // The leading "/" lines the relative path up with partOfString, which keeps the separator
      // when firstPart had one.
      Pair<JSModulePattern, String> matchedStar = JSPathMappingsUtil.findMaxElementByPaths((hasSeparatorInFirstPart ? "/" : "") +
                                                                                           stringToCheckPattern,
                                                                                           ContainerUtil.createMaybeSingletonList(
                                                                                             pathSubstitution));
      if (matchedStar == null) continue;
      VirtualFile file = checkSymbolAndGetFile(pathFile);
      if (file != null) {
        return createModuleNameInfo(pattern.replace("*", matchedStar.second), pathFile, file);
      }
    }
    return null;
  }

  @Override
  protected boolean processModuleUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor,
                                                  @NotNull NodeModuleUtil.NodeModuleStructure structure) {
    VirtualFile moduleDirectory = structure.moduleDirectory;
    VirtualFile directoryToCalcModuleName = structure.directoryToCalcModuleName;
    // Shared by all stages so that a candidate, or the declaration file it resolves to, is offered
    // at most once.
    Set<VirtualFile> visited = ContainerUtil.newTroveSet();

    if (!processForModuleCandidate(processor, moduleDirectory, directoryToCalcModuleName, moduleDirectory, visited)) return false;

    // Sibling directories and declaration files in the module directory are tried only when a
    // specific element is imported and the file is not directly inside that directory.
    if (myElementToImport != null && !moduleDirectory.equals(myFileToImport.getParent())) {
      for (VirtualFile moduleCandidate : moduleDirectory.getChildren()) {
        if ((moduleCandidate.isDirectory() || TypeScriptUtil.isDefinitionFile(moduleCandidate)) &&
            visited.add(moduleCandidate) &&
            !processForModuleCandidate(processor, moduleDirectory, directoryToCalcModuleName, moduleCandidate, visited)) {
          return false;
        }
      }
    }

    List<VirtualFile> parents = ContainerUtil.newArrayList(collectParents(myFileToImport, moduleDirectory));
    // Outermost ancestor first; skips already-visited entries, and returns false only when the
    // processor asks to stop.
    for (VirtualFile moduleCandidate : ContainerUtil.reverse(parents)) {
      if (!visited.add(moduleCandidate) ||
          processForModuleCandidate(processor, moduleDirectory, directoryToCalcModuleName, moduleCandidate, visited)) {
        continue;
      }
      return false;
    }

    // Last, the file is offered under its own path below the module directory.
    JSModuleNameInfo moduleInfo = createNodeModuleNameInfo(moduleDirectory, directoryToCalcModuleName, myFileToImport, myFileToImport, myPlace);
    return processor.process(moduleInfo);
  }


  private boolean processForModuleCandidate(@NotNull Processor<JSModuleNameInfo> processor, @NotNull VirtualFile moduleDirectory,
                                            @NotNull VirtualFile directoryToCalcModuleName,
                                            @NotNull VirtualFile moduleCandidate, @NotNull Set<VirtualFile> visited) {
    // The file itself is left to the final step of processModuleUsingNodeModules.
    if (moduleCandidate.equals(myFileToImport)) {
      return true;
    }

    VirtualFile resolvedCandidate = checkSymbolAndGetFile(moduleCandidate);
    // Only candidates that resolve to a declaration file are offered; the resolved file is marked
    // visited so the parent walk does not offer it again.
    if (resolvedCandidate != null && TypeScriptUtil.isDefinitionFile(resolvedCandidate)) {
      visited.add(resolvedCandidate);
      if (!processor.process(createNodeModuleNameInfo(moduleDirectory, directoryToCalcModuleName, moduleCandidate, resolvedCandidate, myPlace))) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  protected JSModuleNameInfo createNodeModuleNameInfo(@NotNull VirtualFile moduleDirectory,
                                                      @NotNull VirtualFile directoryToCalcModuleName, @NotNull VirtualFile moduleOrFileToImport,
                                                      @NotNull VirtualFile candidate, @NotNull PsiElement context) {
    String path = getNodeModulePath(moduleDirectory, directoryToCalcModuleName, moduleOrFileToImport);
    return createModuleNameInfo(path, moduleOrFileToImport, candidate);
  }

  @Nullable
  protected static String getNodeModulePath(@NotNull VirtualFile moduleDirectory, @NotNull VirtualFile directoryToCalcModuleName, @NotNull VirtualFile moduleOrFileToImport) {
    // Null when no relative path between the two can be found; that null is returned unchanged.
    String path = VfsUtilCore.findRelativePath(directoryToCalcModuleName, moduleOrFileToImport, '/');
    if (path != null && "@types".equals(directoryToCalcModuleName.getName())) {
      // typings of scoped packages are stored as "scope__module", map them back to "@scope/module"
      String name = moduleDirectory.getName();
      // For moduleDirectory "foo__bar" and path "foo__bar/index.d.ts" the result is
      // "@foo/bar/index.d.ts"; a path not starting with the folder name is returned as is.
      if (!path.startsWith(name)) return path;
      int separatorIndex = name.indexOf("__");
      // No "__" at all, or "__" at the very start, means the name is not a scope encoding.
      if (separatorIndex <= 0) return path;
      String scope = name.substring(0, separatorIndex);
      String module = name.substring(separatorIndex + 2);
      // Catches names ending in "__", which would leave the module part empty.
      if (scope.isEmpty() || module.isEmpty()) return path;
      String subPath = path.substring(name.length());
      return "@" + scope + "/" + module + subPath;
    }
    return path;
  }

  private static boolean shouldUseNewMapping(@Nullable JSModuleNameInfo oldMapping, @NotNull JSModuleNameInfo newMapping) {
    if (oldMapping == null) return true;
    // Only a strictly shorter path replaces the current one.
    return oldMapping.getPath().length() > newMapping.getPath().length();
  }

  private static VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    // A mapping already ending in a TypeScript extension is resolved as written; otherwise each
    // extension is appended in list order, and finally the bare path is tried, which may be a
    // directory.
    if (JSFileReference.findExtension(mapping, TypeScriptUtil.TYPESCRIPT_EXTENSIONS) != null) {
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }
    for (String extension : TypeScriptUtil.TYPESCRIPT_EXTENSIONS) {
      VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
      if (possibleFile != null) return possibleFile;
    }
    return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
  }

  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    // A mapped file stands for its directory, so other files beside it also count; the non-strict
    // ancestor check accepts the directory itself.
    if (parentFile.equals(dstFile)) return true;
    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }
    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  @NotNull
  protected static List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile startDirectory) {
    // Result order is the file first, then its ancestors upward, excluding startDirectory: start
    // /a and file /a/b/c.ts give [/a/b/c.ts, /a/b].
    List<VirtualFile> parents = ContainerUtil.newArrayList(dstFile);
    boolean hasParent = false;
    for (VirtualFile parent = dstFile.getParent(); parent != null; parent = parent.getParent()) {
      if (startDirectory.equals(parent)) {
        hasParent = true;
        break;
      }
      parents.add(parent);
    }
    // If the walk reaches the root without meeting startDirectory, the list is discarded and an
    // empty one is returned.
    return hasParent ? parents : ContainerUtil.emptyList();
  }

  @Nullable
  private VirtualFile getRootFromConfig() {
    if (myConfigFile == null) return null;
    final VirtualFile baseUrl = myConfigFile.getBaseUrl();
    // baseUrl takes precedence; the config directory is used only when baseUrl is unset.
    return baseUrl != null ? baseUrl : myConfigFile.getConfigDirectory();
  }

  @Nullable
  @Override
  protected JSModuleNameInfo processRootPaths(@NotNull VirtualFile moduleFileOrDirectory, @NotNull VirtualFile resolvedModuleFile) {
    final VirtualFile rootFile = getRootFromConfig();
    // With a config, names are built only against its root and the inherited root paths are not
    // consulted.
    if (rootFile != null) {
      return getPathForRoot(moduleFileOrDirectory, resolvedModuleFile, rootFile);
    }
    return super.processRootPaths(moduleFileOrDirectory, resolvedModuleFile);
  }
}
