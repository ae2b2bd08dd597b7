/*
 * Decides whether one virtual file may use another under the project's tsconfig.json files, and
 * which configs cover a given file. The list of configs is built lazily in a cached value. It
 * scans the project scope for files named tsconfig.json, drops probable library files, and is
 * recomputed when those files or the file-system structure tracker change. isAccessible first asks
 * whether a config that includes the scope file also includes the target. If none does, it falls
 * back to node_modules definitions and then to a recursive walk up the chain of files that include
 * the target, found through FileIncludeManager.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigServiceImpl implements TypeScriptConfigService {
  public static final Logger LOGGER = Logger.getInstance(TypeScriptConfigService.class);
  /**
   * Returns null for probable library files so that ContainerUtil.mapNotNull drops them from the
   * cached list; every other file goes to TypeScriptConfigImpl.getConfig.
   */
  private static final Function<PsiFile, TypeScriptConfig> MAP_TO_CONFIG = new Function<PsiFile, TypeScriptConfig>() {
    @Override
    public TypeScriptConfig fun(PsiFile psiFile) {
      if (JSLibraryUtil.isProbableLibraryFile(psiFile.getVirtualFile())) return null;
      return TypeScriptConfigImpl.getConfig(psiFile);
    }
  };

  @NotNull
  private final Project myProject;
  @NotNull
  private final CachedValue<Collection<TypeScriptConfig>> myCachedValue;

  public TypeScriptConfigServiceImpl(@NotNull final Project project) {
    myProject = project;
    CachedValueProvider<Collection<TypeScriptConfig>> cachedValueProvider = new CachedValueProvider<Collection<TypeScriptConfig>>() {
      @Nullable
      @Override
      public Result<Collection<TypeScriptConfig>> compute() {
        // The provider reads the filename index and PSI, so it takes the read lock itself; the
        // finally block releases the token even when the lookup throws.
        AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
        try {
          PsiFile[] psiFiles = FilenameIndex.getFilesByName(myProject, "tsconfig.json",
                                                            GlobalSearchScope.projectScope(myProject));
          Collection<TypeScriptConfig> values = ContainerUtil.mapNotNull(psiFiles, MAP_TO_CONFIG);
          // The dependencies are every tsconfig PsiFile found plus the structure modification
          // tracker, so editing any found config, or a change counted by that tracker, invalidates
          // the cached list.
          Collection<Object> deps = ContainerUtil.newArrayList(psiFiles);
          deps.add(JSProjectUtil.FILE_SYSTEM_STRUCTURE_MODIFICATION_TRACKER);
          return Result.create(values, deps);
        } finally {
          accessToken.finish();
        }
      }
    };
    myCachedValue = CachedValuesManager.getManager(myProject).createCachedValue(cachedValueProvider, false);
  }

  public boolean isEnabled() {
    // In unit test mode both settings count as on whatever the project says; when the project has
    // no settings object, both count as off.
    if (ApplicationManager.getApplication().isUnitTestMode()) return true;
    final TypeScriptSettings settings = TypeScriptSettings.getSettings(myProject);
    if (settings == null) return false;
    return settings.isEnabledConfig();
  }

  public boolean isCheckReferencePaths() {
    if (ApplicationManager.getApplication().isUnitTestMode()) return true;
    final TypeScriptSettings settings = TypeScriptSettings.getSettings(myProject);
    if (settings == null) return false;
    return settings.isCheckReferencePaths();
  }

  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile file) {
    // When the config feature is off, or the file is the scope itself, access is never restricted.
    if (!isEnabled() || scope.equals(file)) return true;

    String fileName = file.getName();
    // Only the bundled predefined library files are accessible outright; a file elsewhere that
    // merely shares a standard lib name goes on to the config checks below.
    boolean isStandardLib = JavaScriptIndex.LIBS_D_TS.contains(fileName);
    if (isStandardLib) {
      if (JSCorePredefinedLibrariesProvider.getTypeScriptPredefinedLibraryFiles().contains(file) ||
          JSCorePredefinedLibrariesProvider.getTypeScriptES6PredefinedLibraryFiles().contains(file)) return true;
    }

    Collection<TypeScriptConfig> configs = getConfigFiles();
    // With no tsconfig in the project, every file is accessible.
    if (configs.isEmpty()) return true;

    boolean includeFirstFile = false;
    boolean includeSecondFile = false;
    Collection<TypeScriptConfig> configInclude = null;
    // Collects the configs that include the scope until one also includes the target, then stops.
    // Example: configs A (scope only) and B (scope and target), in that order, give configInclude
    // {A, B} and includeSecondFile true, so the method returns true.
    for (TypeScriptConfig config : configs) {
      if (!config.isIncludeFile(scope)) continue;
      includeFirstFile = true;
      if (configInclude == null) {
        configInclude = new THashSet<TypeScriptConfig>();
      }
      configInclude.add(config);
      if (config.isIncludeFile(file)) {
        includeSecondFile = true;
        break;
      }
    }

    // Access is refused only when some config covers the scope but none of those checked covers
    // the target; a scope outside every config falls through to true.
    if (includeFirstFile && !includeSecondFile) {
      // A non-standard node_modules definition stays visible; any other file must be reachable
      // through reference paths from a file the scope's configs include.
      if (!isStandardLib && !JavaScriptIndex.CORE_LIBS_D_TS.contains(fileName) &&
          TypeScriptUtil.isNodeModulesDefinition(file, myProject)) return true;
      return checkReferencePaths(file, configInclude);
    }

    return true;
  }

  /**
   * A false result here means the file is inaccessible, so a disabled reference-path setting or a
   * null config set both deny access.
   */
  private boolean checkReferencePaths(@NotNull VirtualFile file, @Nullable Collection<TypeScriptConfig> configInclude) {
    if (!isCheckReferencePaths()) return false;
    if (configInclude == null) return false;
    return checkReferencePaths(file, configInclude, ContainerUtil.<VirtualFile>newHashSet());
  }

  /**
   * Checks every direct includer of the file against the configs before recursing into any of
   * them. Example: c.d.ts is included by b.ts, which is included by a.ts, and a config covers only
   * a.ts. The first level finds no match in b.ts, the recursive call on b.ts finds a.ts, and the
   * result is true.
   */
  private boolean checkReferencePaths(@NotNull VirtualFile startFileToCheck,
                                      @NotNull Collection<TypeScriptConfig> configs,
                                      @NotNull Collection<VirtualFile> visited) {
    // The visited set ends cycles such as a.ts referencing b.ts and b.ts referencing a.ts; a file
    // already seen yields false.
    if (!visited.add(startFileToCheck)) return false;
    VirtualFile[] files = FileIncludeManager.getManager(myProject).getIncludingFiles(startFileToCheck, false);

    if (files == null || files.length == 0) return false;
    for (VirtualFile configFile : files) {
      for (TypeScriptConfig config : configs) {
        if (config.isIncludeFile(configFile)) return true;
      }
    }

    for (VirtualFile configFile : files) {
      if (checkReferencePaths(configFile, configs, visited)) return true;
    }

    return false;
  }

  @NotNull
  @Override
  public Collection<TypeScriptConfig> getConfigInclude(@NotNull VirtualFile scopeFile) {
    Collection<TypeScriptConfig> files = getConfigFiles();
    if (files.isEmpty()) return ContainerUtil.emptyList();
    final ArrayList<TypeScriptConfig> result = ContainerUtil.newArrayList();
    for (TypeScriptConfig file : files) {
      if (isConfigInclude(scopeFile, file)) {
        result.add(file);
      }
    }
    return result;
  }

  @Override
  public boolean isConfigInclude(@NotNull VirtualFile scopeFile, @NotNull TypeScriptConfig config) {
    // A config covers the scope file directly, or through the include chain; with reference-path
    // checking off, only direct inclusion counts.
    return config.isIncludeFile(scopeFile) || checkReferencePaths(scopeFile, ContainerUtil.createMaybeSingletonList(config));
  }

  @NotNull
  @Override
  public Collection<TypeScriptConfig> getConfigFiles() {
    Collection<TypeScriptConfig> value = myCachedValue.getValue();
    // A null cached value becomes an empty list, so callers can rely on isEmpty and iteration.
    return value != null ? value : ContainerUtil.<TypeScriptConfig>emptyList();
  }
}
