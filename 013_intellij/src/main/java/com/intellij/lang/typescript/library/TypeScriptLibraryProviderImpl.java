/*
 * Supplies the TypeScript standard library declaration files a project sees, switching between a
 * bundled set and a project candidate. The constructor picks a candidate and registers a watcher
 * listener that swaps in a new candidate, changing roots when its modification id differs. It also
 * starts a refresh of the bundled files, whose callback copies the bundled set on the dispatch
 * thread. Query methods read myCurrentLibrary, and the per-file methods pick libraries from the
 * tsconfig configs that apply to the file by merging their noLib, target and lib options.
 */
package com.intellij.lang.typescript.library;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLibraryProviderImpl implements TypeScriptLibraryProvider {
  public static final Logger LOG = Logger.getInstance(TypeScriptLibraryProviderImpl.class);

  /**
   * Application-wide property holding the bundled version string last refreshed, so a non-forced
   * refresh runs at most once per version.
   */
  private static final String TS_LIB_VERSION_KEY = "ts.lib.d.ts.version";

  @NotNull
  private final Project myProject;

  /**
   * Set after the first completed bundled reload; from then on invalid library files are logged as
   * errors instead of triggering another refresh.
   */
  private volatile boolean myBundledRefreshed = false;

  /**
   * May be the very same object as myBundledLibrary; several methods compare the two by reference
   * to tell whether a custom library is in use.
   */
  @NotNull
  private volatile TypeScriptLibraries myCurrentLibrary;
  @NotNull
  private volatile TypeScriptLibraries myBundledLibrary;

  /**
   * The key is stored before the refresh starts, so a later non-forced call skips even if this
   * refresh never completes. Files are marked dirty recursively and then refreshed, asynchronously
   * except in unit-test mode, and the callback runs once the refresh ends.
   */
  private static void asyncRefreshBundledVersion(@NotNull Runnable completeCallback,
                                                 @NotNull TypeScriptLibraries bundled,
                                                 boolean force) {
    String key = PropertiesComponent.getInstance().getValue(TS_LIB_VERSION_KEY);
    if (!force && "2.6.2".equals(key)) return;

    LOG.info("Start refreshing typescript libraries");
    PropertiesComponent.getInstance().setValue(TS_LIB_VERSION_KEY, "2.6.2");
    List<VirtualFile> list = VfsUtil.markDirty(true, true, VfsUtilCore.toVirtualFileArray(bundled.getFilesToRefresh()));

    boolean testMode = ApplicationManager.getApplication().isUnitTestMode();
    LocalFileSystem.getInstance().refreshFiles(list, !testMode, true, () -> {
      LOG.info("End refreshing typescript libraries");

      completeCallback.run();
    });
  }

  public TypeScriptLibraryProviderImpl(@NotNull Project project, @NotNull TypeScriptServiceDirectoryWatcher watcher) {
    myProject = project;
    myBundledLibrary = new TypeScriptLibraries();
    // The bundled set must exist first because the candidate lookup receives it.
    myCurrentLibrary = TypeScriptLibraryKt.getLibraryCandidate(project, myBundledLibrary);

    watcher.addListener(() -> reloadLibraries());

    asyncRefreshBundledVersion(() -> reloadBundledLibraries(), myBundledLibrary, false);
  }

  @NotNull
  private TypeScriptLibraries getCurrentLibrary() {
    if (myCurrentLibrary == myBundledLibrary) return myBundledLibrary;

    // A custom library that is no longer valid falls back to the bundled one.
    return myCurrentLibrary.isValid() ? myCurrentLibrary : myBundledLibrary;
  }

  private void reloadBundledLibraries() {
    // Must run on the dispatch thread, as the refresh callback does.
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myProject.isDisposed()) return;

    if (myBundledRefreshed) return;

    TypeScriptLibraries oldLibrary = myBundledLibrary;
    // The bundled set is replaced by a copy made after the file refresh.
    myBundledLibrary = oldLibrary.copy();

    // Repointing keeps the reference checks elsewhere true when no custom library was chosen.
    if (oldLibrary == myCurrentLibrary) {
      myCurrentLibrary = myBundledLibrary;
    }

    // Roots change only when the modification id moved, and never in unit-test mode.
    if (myCurrentLibrary.getModificationId() != oldLibrary.getModificationId()) {
      boolean testMode = ApplicationManager.getApplication().isUnitTestMode();
      if (!testMode) {
        LOG.info("Refresh roots after updating typescript libraries");
        refreshRoots();
      }
    }

    myBundledRefreshed = true;
  }

  private void refreshRoots() {
    // An empty roots change inside a write action makes the project pick up the new library files.
    WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
  }

  @NotNull
  @Override
  public Set<VirtualFile> getAllBundledLibraries() {
    Collection<VirtualFile> libs = myBundledLibrary.getAllLibs();
    // Bundled files are checked for validity, which can trigger a forced refresh.
    return asSet(filterAndRefreshIfRequired(libs));
  }

  @NotNull
  @Override
  public Set<VirtualFile> getAllCustomLibraries() {
    // Empty when the current library is the bundled one, by reference.
    return myBundledLibrary == myCurrentLibrary ? Collections.emptySet() : asSet(myCurrentLibrary.getAllLibs());
  }

  @NotNull
  @Override
  public GlobalSearchScope getFileTypeRestrictedScope(@NotNull GlobalSearchScope moduleAndLibraryScope, @NotNull VirtualFile file) {
    // The file's predefined libraries are united with the module scope so their declarations
    // resolve.
    Collection<TypeScriptConfig> includes = getIncludeConfigs(file);
    Set<VirtualFile> tsLibs = getPredefinedLibrariesImpl(file, includes);

    GlobalSearchScope resultScope = moduleAndLibraryScope.uniteWith(GlobalSearchScope.filesScope(myProject, tsLibs));

    List<TypeScriptConfig> withAllowJs = includes.isEmpty() ? ContainerUtil.emptyList()
                                                            : includes.stream().filter(el -> el.allowJs()).collect(Collectors.toList());
    // Without a config allowing JavaScript, only TypeScript file types are searched.
    if (withAllowJs.isEmpty()) {
      return GlobalSearchScope.getScopeRestrictedByFileTypes(resultScope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    }

    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(myProject);
    assert configService != null;

    Predicate<VirtualFile> accessScope = configService.getAccessScope(file);
    // With allowJs, TypeScript files in the scope are accepted, JavaScript files only if the
    // config access scope admits them, and other types are rejected.
    return new DelegatingGlobalSearchScope(resultScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        final FileType fileType = file.getFileType();

        // for .ts files - analyze all files
        if (TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType)) return true;
        // for .js files - analyze files that matched by config only
        if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)) return accessScope.apply(file);
        return false;
      }
    };
  }

  @Override
  public boolean isLibraryFile(@Nullable VirtualFile file) {
    if (file == null) return false;
    return myCurrentLibrary.includeFile(file);
  }

  @Override
  public boolean isLibraryFileName(@NotNull String fileName) {
    return myCurrentLibrary.includeFileWithName(fileName);
  }

  private void reloadLibraries() {
    TypeScriptLibraries newLibraries = TypeScriptLibraryKt.getLibraryCandidate(myProject, myBundledLibrary);

    // A new candidate replaces the current one only when its modification id differs, so unchanged
    // reloads cause no roots change.
    if (newLibraries.getModificationId() != myCurrentLibrary.getModificationId()) {
      myCurrentLibrary = newLibraries;
      refreshRoots();
    }
  }

  @Nullable
  @Override
  public VirtualFile findLibraryByShortName(@NotNull String shortLibraryName) {
    return myCurrentLibrary.getLibraryByName(shortLibraryName);
  }

  private Collection<VirtualFile> filterAndRefreshIfRequired(Collection<VirtualFile> libs) {
    // Example: libs {a valid, b invalid} before the bundled refresh completes starts a forced
    // refresh and returns {a}; after it completes, the error is logged and {a} is still returned.
    boolean hasInvalidFiles = libs.stream().anyMatch(el -> !el.isValid());
    if (hasInvalidFiles) {
      if (!myBundledRefreshed) {
        asyncRefreshBundledVersion(() -> reloadBundledLibraries(), myCurrentLibrary, true);
      } else {
        LOG.error("Some of the library files are invalidated after refresh");
      }
    }

    // The original collection is returned untouched when all files are valid.
    return hasInvalidFiles ? libs.stream().filter(VirtualFile::isValid).collect(Collectors.toSet()) : libs;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile file) {
    return asSet(filterAndRefreshIfRequired(getPredefinedLibrariesImpl(file)));
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibrariesImpl(@NotNull VirtualFile file) {
    Collection<TypeScriptConfig> includes = getIncludeConfigs(file);
    return getPredefinedLibrariesImpl(file, includes);
  }

  @NotNull
  private Collection<TypeScriptConfig> getIncludeConfigs(@NotNull VirtualFile file) {
    Collection<TypeScriptConfig> configs = TypeScriptConfigService.Provider.getConfigFiles(myProject);
    // Example: with two tsconfig files and a file outside node_modules, only the nearest parent
    // config applies; with one config, or for a file under node_modules, all configs are used.
    return configs.size() > 1 && !TypeScriptUtil.isUnderNodeModules(file, myProject)
           ? Collections.singleton(TypeScriptConfigUtil.getNearestParentConfig(file, configs))
           : configs;
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibrariesImpl(@NotNull VirtualFile file, @NotNull Collection<TypeScriptConfig> includes) {
    if (includes.isEmpty()) {
      // With no configs, the target follows the configured JavaScript dialect: ES6 if it is ECMA6,
      // otherwise ES5.
      JSLanguageDialect dialect = DialectDetector.getConfiguredJSVersion(file, myProject);

      TypeScriptConfig.LanguageTarget target =
        dialect.getOptionHolder().isECMA6 ? TypeScriptConfig.LanguageTarget.ES6 : TypeScriptConfig.LanguageTarget.ES5;
      return getLibraries(target, Collections.emptyList());
    }
    else {
      List<String> additionalLibs = null;
      TypeScriptConfig.LanguageTarget target = null;
      ThreeState noLib = ThreeState.UNSURE;

      for (TypeScriptConfig config : includes) {
        // noLib ends up YES only if every config sets it.
        noLib = mergeFlags(noLib, config.noLib());

        boolean hasNoLibOption = config.noLib();
        // Only configs with neither noLib nor an explicit lib option contribute a target; the
        // highest priority wins and ties keep the earlier one, so ES5 then a higher-priority ES6
        // yields ES6.
        if (!hasNoLibOption && config.getRawCompilerOption("lib") == null) {
          TypeScriptConfig.LanguageTarget tempTarget = getDefaultLibraryTarget(config);
          target = target != null && tempTarget.priority <= target.priority ? target : tempTarget;
        }

        // Lib names from all configs are collected, duplicates included.
        Collection<String> names = config.getLibNames();
        if (!names.isEmpty()) {

          if (additionalLibs == null) {
            additionalLibs = ContainerUtil.newSmartList();
          }
          additionalLibs.addAll(names);
        }
      }

      if (noLib == ThreeState.YES) {
        return Collections.emptySet();
      }

      // target stays null when every config has noLib or a lib option, and is passed on as null.
      return getLibraries(target, additionalLibs == null ? Collections.emptyList() : additionalLibs);
    }
  }

  private static ThreeState mergeFlags(@NotNull ThreeState state, boolean newValue) {
    // The first flag is taken as is, later ones are ANDed: UNSURE with true gives YES, YES with
    // false gives NO, NO with true stays NO.
    return ThreeState.fromBoolean(state == ThreeState.UNSURE ? newValue : state.toBoolean() && newValue);
  }

  @NotNull
  private static TypeScriptConfig.LanguageTarget getDefaultLibraryTarget(@NotNull TypeScriptConfig config) {
    return config.getLanguageTarget();
  }

  @NotNull
  private Set<VirtualFile> getLibraries(@Nullable TypeScriptConfig.LanguageTarget target, @NotNull List<String> additionalLibs) {
    // Main libraries come from the target; each named lib adds its files to a copy of that set.
    Set<VirtualFile> mainLibs = myCurrentLibrary.getLibsForTarget(myProject, target);
    // mainLibs is returned as is when there are no extra names.
    if (additionalLibs.isEmpty()) return mainLibs;

    Set<VirtualFile> result = ContainerUtil.newHashSet(mainLibs);
    for (String lib : additionalLibs) {
      result.addAll(myCurrentLibrary.getLibraries(myProject, lib));
    }

    return result;
  }

  @NotNull
  private static Set<VirtualFile> asSet(@NotNull Collection<VirtualFile> files) {
    // An existing Set is returned without copying; other collections are copied into a new set.
    return files instanceof Set ? (Set<VirtualFile>)files : ContainerUtil.newTroveSet(files);
  }
}
