/*
 * Works out which TypeScript library declaration files apply to a project and to each file, and
 * builds search scopes that include them. Two library sets are kept: a bundled one, and a current
 * one that TypeScriptLibraryKt.getLibraryCandidate derives from it and that may be the very same
 * instance. On construction the bundled files get a file-system refresh, skipped when the stored
 * version key already matches; when it finishes, the bundled set is copied on the dispatch thread
 * and roots are recalculated if its modification id changed. A directory watcher reloads the
 * current set, and per-file queries merge the noLib, target and lib settings of the applicable
 * tsconfig files before resolving files from the current set.
 */
package com.intellij.lang.typescript.library;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig.LanguageTarget;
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
   * Compared with the value stored under TS_LIB_VERSION_KEY; when they match and the refresh is
   * not forced, the bundled refresh is skipped entirely.
   */
  private static final String TS_LIB_VERSION = "2.7.2";
  private static final String TS_LIB_VERSION_KEY = "ts.lib.d.ts.version";
  
  @NotNull
  private final Project myProject;

  /**
   * Becomes true only at the end of reloadBundledLibraries; after that, invalid library files are
   * logged as errors instead of triggering another forced refresh.
   */
  private volatile boolean myBundledRefreshed;
  @NotNull
  private volatile TypeScriptLibraries myCurrentLibrary;
  @NotNull
  private volatile TypeScriptLibraries myBundledLibrary;

  /**
   * When skipped, the callback never runs, so myBundledRefreshed stays false until a forced
   * refresh happens.
   */
  private static void asyncRefreshBundledVersion(@NotNull Runnable completeCallback, @NotNull TypeScriptLibraries bundled, boolean force) {
    String version = PropertiesComponent.getInstance().getValue(TS_LIB_VERSION_KEY);

    if (!force && TS_LIB_VERSION.equals(version)) {
      return;
    }
    LOG.info("Start refreshing typescript libraries");

    // The version is stored before the refresh completes, so later unforced calls skip even while
    // this refresh is still running.
    PropertiesComponent.getInstance().setValue(TS_LIB_VERSION_KEY, TS_LIB_VERSION);

    List<VirtualFile> filesToRefresh = VfsUtil.markDirty(true, true, VfsUtilCore.toVirtualFileArray(bundled.getFilesToRefresh()));
    // Unit tests refresh synchronously so the callback has run before the caller continues.
    boolean async = !ApplicationManager.getApplication().isUnitTestMode();
    LocalFileSystem.getInstance().refreshFiles(filesToRefresh, async, true, () -> {
      LOG.info("End refreshing typescript libraries");
      completeCallback.run();
    });
  }

  public TypeScriptLibraryProviderImpl(@NotNull Project project, @NotNull TypeScriptServiceDirectoryWatcher watcher) {
    myBundledRefreshed = false;
    myProject = project;
    myBundledLibrary = new TypeScriptLibraries();
    myCurrentLibrary = TypeScriptLibraryKt.getLibraryCandidate(project, myBundledLibrary);
    // Each watcher event re-derives the current library and recalculates roots only if it actually
    // changed.
    watcher.addListener(this::reloadLibraries);

    asyncRefreshBundledVersion(() -> {
      // update bundled libs in AWT Event Dispatch Thread if not disposed
      reloadBundledLibraries();
    }, myBundledLibrary, false);
  }

  private void reloadBundledLibraries() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    // The refresh callback can arrive after the project is closed; nothing is updated then.
    if (myProject.isDisposed()) {
      return;
    }
    if (!myBundledRefreshed) {
      TypeScriptLibraries oldLibrary = myBundledLibrary;
      myBundledLibrary = oldLibrary.copy();
      // Keeps the two fields identical when they were identical, so the "no custom library" checks
      // still hold after the copy.
      if (oldLibrary == myCurrentLibrary) {
        myCurrentLibrary = myBundledLibrary;
      }

      //refreshRoots to full recalc index of lib files
      if (myBundledLibrary.getModificationId() != oldLibrary.getModificationId() && !ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.info("Refresh roots after updating typescript libraries");
        refreshRoots();
      }
      // Set even when no roots change was needed, so this block runs at most once per instance.
      myBundledRefreshed = true;
    }
  }

  private void refreshRoots() {
    // The roots change must run inside a write action; the empty runnable changes nothing itself
    // but forces library files to be reindexed.
    WriteAction.run(
            () -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
  }

  @Override
  @NotNull
  public Set<VirtualFile> getAllBundledLibraries() {
    Collection<VirtualFile> libs = myBundledLibrary.getAllLibs();
    // Invalid files are dropped here and may trigger a forced bundled refresh.
    return asSet(filterAndRefreshIfRequired(libs));
  }

  @Override
  @NotNull
  public Set<VirtualFile> getAllCustomLibraries() {
    return myBundledLibrary == myCurrentLibrary ? Collections.emptySet() : asSet(myCurrentLibrary.getAllLibs());
  }

  @NotNull
  @Override
  public GlobalSearchScope getFileTypeRestrictedScope(@NotNull final GlobalSearchScope moduleAndLibraryScope, @NotNull VirtualFile file) {
    // Library files for the file are united with the given scope; only configs that apply to this
    // file decide whether JavaScript files are admitted.
    final Collection<TypeScriptConfig> includes = getIncludeConfigs(file);
    final Set<VirtualFile> tsLibs = getPredefinedLibrariesImpl(file, includes);
    final GlobalSearchScope resultScope = moduleAndLibraryScope.uniteWith(GlobalSearchScope.filesScope(myProject, tsLibs));
    final List<TypeScriptConfig> withAllowJs =
            includes.isEmpty() ? ContainerUtil.emptyList() : includes.stream().filter(el -> el.allowJs()).collect(Collectors.toList());
    // With no configs, or none allowing JS, the scope is cut down to TypeScript file types only.
    if (withAllowJs.isEmpty()) {
      final GlobalSearchScope scopeRestrictedByFileTypes =
              GlobalSearchScope.getScopeRestrictedByFileTypes(resultScope, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
      return scopeRestrictedByFileTypes;
    }

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(myProject);
    assert service != null;

    final Predicate<VirtualFile> accessScope = service.getAccessScope(file);

    //JS files allowed, but only those in the access scope of this file
    return new DelegatingGlobalSearchScope(resultScope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // Files must first be in the united scope; only then is the file type checked, and types
        // other than TS and JS are rejected.
        if (!super.contains(file)) {
          return false;
        }

        final FileType fileType = file.getFileType();
        if (TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType)) {
          return true; // any project TS file is allowed
        }

        if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)) {
          return accessScope.apply(file);
        }

        return false;
      }
    };
  }

  @Override
  public boolean isLibraryFile(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    return myCurrentLibrary.includeFile(file);
  }

  @Override
  public boolean isLibraryOrBundledLibraryFile(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    // The bundled set is consulted only when it is a separate instance, otherwise it would repeat
    // the first check.
    return myCurrentLibrary.includeFile(file) || (myBundledLibrary != myCurrentLibrary && myBundledLibrary.includeFile(file));
  }

  @Override
  public boolean isLibraryFileName(@NotNull String fileName) {
    return myCurrentLibrary.includeFileWithName(fileName);
  }

  private void reloadLibraries() {
    TypeScriptLibraries newLibraries = TypeScriptLibraryKt.getLibraryCandidate(myProject, myBundledLibrary);
    // Equal ids keep the existing instance and avoid an unneeded roots change.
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
    // If the bundled set has not yet been refreshed, a forced refresh bypasses the version key and
    // later runs reloadBundledLibraries; the valid files are returned meanwhile.
    boolean hasInvalidFiles = libs.stream().anyMatch(el -> !el.isValid());

    if (hasInvalidFiles) {
      if (!myBundledRefreshed) {
        asyncRefreshBundledVersion(() -> {
          // update bundled libs in AWT Event Dispatch Thread if not disposed
          reloadBundledLibraries();
        }, myBundledLibrary, true);
      } else {
        LOG.error("Some of the library files are invalidated after refresh");
      }
    }

    // Returns the original collection unchanged when every file is valid, otherwise a new set
    // holding only the valid ones.
    return hasInvalidFiles ? libs.stream().filter(VirtualFile::isValid).collect(Collectors.toSet()) : libs;
  }

  @Override
  @NotNull
  public Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile file) {
    return asSet(filterAndRefreshIfRequired(getPredefinedLibrariesImpl(file)));
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibrariesImpl(@NotNull VirtualFile file) {
    final Collection<TypeScriptConfig> includes = getIncludeConfigs(file);
    return getPredefinedLibrariesImpl(file, includes);
  }

  @NotNull
  private Collection<TypeScriptConfig> getIncludeConfigs(@NotNull VirtualFile file) {
    Collection<TypeScriptConfig> configs = TypeScriptConfigService.Provider.getConfigFiles(myProject);
    // With several configs and a file outside node_modules, only the nearest parent config
    // applies; without one, or with zero or one config, or under node_modules, all configs apply.
    if (configs.size() > 1 && !TypeScriptUtil.isUnderNodeModules(file, myProject)) {
      TypeScriptConfig config = TypeScriptConfigUtil.getNearestParentConfig(file, configs);
      return config != null ? Collections.singletonList(config) : configs;
    }

    return configs;
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibrariesImpl(@NotNull VirtualFile file, @NotNull Collection<TypeScriptConfig> includes) {
    if (includes.isEmpty()) {
      // No config: ES6 libraries if the configured dialect has ECMA6 options, else ES5, with no
      // extra libs.
      JSLanguageDialect dialect = DialectDetector.getConfiguredJSVersion(file, myProject);
      LanguageTarget target =
              dialect.getOptionHolder().isECMA6 ? LanguageTarget.ES6 : LanguageTarget.ES5;
      return getLibraries(target, Collections.emptyList());
    }

    List<String> additionalLibs = null;

    LanguageTarget target = null;

    ThreeState noLib = ThreeState.UNSURE;

    for (TypeScriptConfig config : includes) {
      // Ends as YES only when every config sets noLib; a single config without it makes the result
      // NO.
      noLib = mergeFlags(noLib, config.noLib());

      boolean hasNoLibOption = config.noLib();
      // A target comes only from configs without noLib and without an explicit lib option; the
      // highest priority wins, and if none qualifies target stays null.
      if (!hasNoLibOption && config.getRawCompilerOption("lib") == null) {
        LanguageTarget tempTarget = getDefaultLibraryTarget(config);
        target = target == null || tempTarget.priority > target.priority ? tempTarget : target;
      }

      // Lib names are gathered from all configs, even ones with noLib. Example: A has noLib, B has
      // lib ["dom"]: noLib ends NO, target null, extras ["dom"].
      Collection<String> names = config.getLibNames();
      if (!names.isEmpty()) {
        if (additionalLibs == null) {
          additionalLibs = ContainerUtil.newSmartList();
        }
        additionalLibs.addAll(names);
      }
    }

    // every included config has noLib set
    if (noLib == ThreeState.YES) {
      // The lib names gathered above are ignored in this case.
      return Collections.emptySet();
    }

    // librarySet for ES target
    return getLibraries(target, additionalLibs == null ? Collections.emptyList() : additionalLibs);
  }

  private static ThreeState mergeFlags(@NotNull ThreeState state, boolean newValue) {
    // UNSURE takes the new value, otherwise the values are ANDed: UNSURE+true gives YES, YES+false
    // gives NO, NO+true stays NO.
    return ThreeState.fromBoolean(state == ThreeState.UNSURE ? newValue : state.toBoolean() && newValue);
  }

  @NotNull
  private static LanguageTarget getDefaultLibraryTarget(@NotNull TypeScriptConfig config) {
    return config.getLanguageTarget();
  }

  @NotNull
  private Set<VirtualFile> getLibraries(@Nullable LanguageTarget target, @NotNull List<String> additionalLibs) {
    Set<VirtualFile> mainLibs = myCurrentLibrary.getLibsForTarget(myProject, target);
    // Without extra libs the set from the current library is returned as is, not copied.
    if (additionalLibs.isEmpty()) {
      return mainLibs;
    }
    // Copied before adding, so the set returned for the target is not modified; duplicate files
    // across lib names collapse.
    Set<VirtualFile> result = ContainerUtil.newHashSet(mainLibs);
    for (String lib : additionalLibs) {
      result.addAll(myCurrentLibrary.getLibraries(myProject, lib));
    }
    return result;
  }

  @NotNull
  private static Set<VirtualFile> asSet(@NotNull Collection<VirtualFile> files) {
    // An existing Set is returned as the same object; other collections are copied into a new
    // Trove set.
    return files instanceof Set ? (Set<VirtualFile>)files : ContainerUtil.newTroveSet(files);
  }
}
