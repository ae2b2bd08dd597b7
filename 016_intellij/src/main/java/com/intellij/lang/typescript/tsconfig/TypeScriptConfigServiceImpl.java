/*
 * Answers project-wide questions about tsconfig.json files: which configs include a file, whether
 * one file may see another, and which config lies nearest to a file. Every tsconfig.json in
 * project scope is parsed into one cached collection, which getConfigs reads and treats as empty
 * when the value is null. isAccessible and getConfigInclude return permissive defaults when the
 * project setting turns configs off, and unit test mode forces both setting checks on. The
 * nearest-config lookups bypass the cache: they walk parent folders and parse each candidate file.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
  @NotNull
  private final Project myProject;

  @NotNull
  private final CachedValue<Collection<TypeScriptConfig>> myCachedValue;

  public TypeScriptConfigServiceImpl(@NotNull Project project) {
    myProject = project;

    CachedValueProvider<Collection<TypeScriptConfig>> cachedValueProvider = new CachedValueProvider<Collection<TypeScriptConfig>>() {
      @Nullable
      @Override
      public Result<Collection<TypeScriptConfig>> compute() {
        // The read lock is released in the finally block, so it is freed even if the index lookup
        // throws.
        AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();

        try {
          PsiFile[] files = FilenameIndex.getFilesByName(myProject, "tsconfig.json", GlobalSearchScope.projectScope(myProject));
          // mapNotNull drops files for which getConfig returns null, so the cached collection can
          // be smaller than the array of files found.
          Collection<TypeScriptConfig> configs = ContainerUtil.mapNotNull(files, new Function<PsiFile, TypeScriptConfig>() {
            @Override
            public TypeScriptConfig fun(PsiFile file) {
              return TypeScriptConfigImpl.getConfig(file);
            }
          });
          // The cache is invalidated when any config file or the file system structure changes
          Collection<Object> depends = ContainerUtil.<Object>newArrayList(files);
          depends.add(JSProjectUtil.FILE_SYSTEM_STRUCTURE_MODIFICATION_TRACKER);
          return Result.create(configs, depends);
        } finally {
          accessToken.finish();
        }
      }
    };

    myCachedValue = CachedValuesManager.getManager(myProject).createCachedValue(cachedValueProvider, false);
  }

  /**
   * In unit test mode this always returns true. When the project has no settings object, configs
   * count as disabled.
   */
  public boolean isEnabledConfig() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }

    TypeScriptSettings settings = TypeScriptSettings.getSettings(myProject);
    if (settings == null) {
      return false;
    }

    return settings.isEnabledConfig();
  }

  public boolean isCheckReferencePaths() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }

    TypeScriptSettings settings = TypeScriptSettings.getSettings(myProject);
    if (settings == null) {
      return false;
    }

    return settings.isCheckReferencePaths();
  }

  /**
   * The result is true unless some config includes scope and no config that includes scope also
   * includes file; only in that case does it fall back to reference paths. For example, with
   * config A including only scope and config B including both, the result is true. With A alone,
   * checkReferencePaths decides.
   */
  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile file) {
    if (!isEnabledConfig()) return true;
    if (scope.equals(file)) return true;
    // File names in LIBS_D_TS are visible from every scope.
    if (JavaScriptIndex.LIBS_D_TS.contains(file.getName())) return true;

    Collection<TypeScriptConfig> files = getConfigs();
    if (files.isEmpty()) return true;

    boolean firstInclude = false;
    boolean bothIncludes = false;
    Collection<TypeScriptConfig> includesFirst = null;
    for (TypeScriptConfig config : files) {
      if (!config.isIncludeFile(scope)) continue;

      firstInclude = true;
      if (includesFirst == null) {
        includesFirst = new THashSet<TypeScriptConfig>();
      }
      includesFirst.add(config);
      if (config.isIncludeFile(file)) {
        bothIncludes = true;
        break;
      }
    }

    // Reaching here means the loop never broke, so includesFirst holds every config that includes
    // scope.
    if (firstInclude && !bothIncludes) {
      return checkReferencePaths(file, includesFirst);
    }

    return true;
  }

  /**
   * Returns true only when reference-path checking is on and some file that FileIncludeManager
   * reports as including file is itself included by one of the given configs. For example, b.ts
   * included by a.ts, with a.ts in config A, gives true.
   */
  private boolean checkReferencePaths(@NotNull VirtualFile file, @Nullable Collection<TypeScriptConfig> configs) {
    if (!isCheckReferencePaths()) return false;
    if (configs == null) return false;

    VirtualFile[] files = FileIncludeManager.getManager(myProject).getIncludingFiles(file, false);
    if (files == null || files.length == 0) return false;
    for (TypeScriptConfig config : configs) {
      for (VirtualFile virtualFile : files) {
        if (config.isIncludeFile(virtualFile)) return true;
      }
    }

    return false;
  }

  @NotNull
  @Override
  public Collection<TypeScriptConfig> getConfigInclude(@NotNull VirtualFile scopeFile) {
    // Result keeps the order of getConfigs. It is empty when configs are disabled or none
    // includes scopeFile.
    if (!isEnabledConfig()) return ContainerUtil.emptyList();
    Collection<TypeScriptConfig> files = getConfigs();
    if (files.isEmpty()) return ContainerUtil.emptyList();
    ArrayList<TypeScriptConfig> result = ContainerUtil.newArrayList();
    for (TypeScriptConfig config : files) {
      if (!config.isIncludeFile(scopeFile)) continue;
      result.add(config);
    }
    return result;
  }


  @NotNull
  private Collection<TypeScriptConfig> getConfigs() {
    // The cached value is recomputed here if any of its dependencies changed since the last
    // computation.
    Collection<TypeScriptConfig> value = myCachedValue.getValue();
    return value == null ? ContainerUtil.<TypeScriptConfig>emptyList() : value;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getConfigFiles() {
    // Configs whose getConfigFile returns null are left out of the result.
    return ContainerUtil.mapNotNull(getConfigs(), TypeScriptConfig::getConfigFile);
  }

  @Nullable
  @Override
  public TypeScriptConfig parseConfigFile(@Nullable VirtualFile configFile) {
    // A null or invalid file returns null before any PSI lookup.
    PsiFile file = configFile == null || !configFile.isValid() ? null : PsiManager.getInstance(myProject).findFile(configFile);
    return file == null ? null : TypeScriptConfigImpl.getConfig(file);
  }

  @Nullable
  @Override
  public TypeScriptConfig getPreferableConfig(@Nullable VirtualFile file) {
    return findNearestConfig(file, "tsconfig.json");
  }

  @Nullable
  @Override
  public TypeScriptConfig getPreferableJSConfig(@Nullable VirtualFile file) {
    return findNearestConfig(file, "jsconfig.json");
  }

  /** The config file of that name nearest above the file (its folder first) that includes it; null when none does. */
  @Nullable
  private TypeScriptConfig findNearestConfig(@Nullable VirtualFile file, @NotNull String name) {
    // The walk starts at the parent, so a null file returns null at once. A nearer config that
    // does not include the file is skipped and the search goes on upward. For example, with
    // src/a.ts excluded by src/tsconfig.json but included by the root tsconfig.json, the root
    // config is returned.
    for (VirtualFile dir = file == null ? null : file.getParent(); dir != null; dir = dir.getParent()) {
      TypeScriptConfig config = parseConfigFile(dir.findChild(name));
      if (config != null && config.isIncludeFile(file)) return config;
    }
    return null;
  }

  /**
   * This delegates to the config's own isIncludeFile and consults no other config.
   */
  @Override
  public boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig config) {
    return config.isIncludeFile(file);
  }
}
