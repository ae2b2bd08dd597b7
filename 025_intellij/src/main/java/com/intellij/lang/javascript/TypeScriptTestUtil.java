/*
 * Test helpers that make the TypeScript support see a controlled project setup. Option names and
 * an optional language target are turned into a TypeScriptTestConfigImpl, and forceConfig installs
 * it through a stub TypeScriptConfigService that returns that one config for every file. The
 * stub's volatile myConfig is the shared state: a later forceConfig call overwrites it in place
 * instead of registering another service. Other helpers send language-service errors into a Ref,
 * register each subdirectory of a types folder as a library, and block until pending library
 * updates and indexing finish. configureGlobalTypesDirectory must be called on the event dispatch
 * thread.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.config.JSImportsValues;
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache;
import com.intellij.lang.javascript.config.graph.JSImportGraph;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.download.TypeScriptDefinitionFilesRootsProvider;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceInfoReporter;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.lang.typescript.tsconfig.JSFileImportsFactory;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigLibraryUpdater;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigServiceImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptPlainConfigImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.CoroutineKt;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.ServiceContainerUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.ArrayUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.future.FutureKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTestUtil {
  /**
   * Changes the project's TypeScript compiler setting and does not restore it afterwards. The
   * returned Ref is created empty and is handed to the reporter that becomes the service's
   * default, so its contents depend on what that reporter stores.
   */
  public static @NotNull Ref<List<JSAnnotationError>> getServiceErrorReporter(final Project project,
                                                                              final JSLanguageServiceBase service,
                                                                              boolean showProjectErrors) {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    settings.setShowAllProjectErrors(showProjectErrors);
    final Ref<List<JSAnnotationError>> errorsRef = Ref.create();
    service.setDefaultReporter(createReporter(errorsRef));
    return errorsRef;
  }

  public static @NotNull JSLanguageServiceInfoReporter createReporter(Ref<List<JSAnnotationError>> errorsRef) {
    return TypeScriptTestUtilKt.createReporter(errorsRef);
  }

  /**
   * Always passes a fixed limit of 1000 to JSTestUtils, so callers cannot choose a different
   * limit.
   */
  public static void waitForConditionWithTimeout(@NotNull Callable<Boolean> condition) {
    JSTestUtils.waitForConditionWithTimeout(condition, 1000);
  }

  /**
   * If the stub is already installed, only its config is swapped. The given disposable is then
   * ignored, and the earlier registration still decides when the real service returns. A null
   * config is allowed: the stub then reports no config and no root config files.
   */
  public static void forceConfig(@NotNull Project project, @Nullable TypeScriptConfig config, @NotNull Disposable disposable) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service instanceof TypeScriptConfigTestServiceImpl) {
      ((TypeScriptConfigTestServiceImpl)service).myConfig = config;
    } else {
      ServiceContainerUtil.replaceService(project, TypeScriptConfigService.class, new TypeScriptConfigTestServiceImpl(config, project),
                                          disposable);
    }
  }

  /**
   * Passes no option names, so every flag falls back to the plain base config and only the target
   * is set.
   */
  public static void forceDefaultTsConfig(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, TypeScriptConfig.LanguageTarget.fromLanguageLevel(JSLanguageLevel.DEFAULT));
  }

  /**
   * With no target, getLanguageTarget falls back to the base config's target.
   */
  public static void setTsConfigOptions(@NotNull Project project, @NotNull Disposable testRootDisposable, String... options) {
    setTsConfigOptions(project, testRootDisposable, null, options);
  }

  /**
   * Each call builds a fresh config, so options do not accumulate. For example,
   * setStrictNullChecks followed by setAllowJs leaves only "allowJs" in effect, with
   * strictNullChecks back at the base value.
   */
  public static void setTsConfigOptions(@NotNull Project project, @NotNull Disposable testRootDisposable, @Nullable TypeScriptConfig.LanguageTarget languageTarget, String... options) {
    forceConfig(project, new TypeScriptTestConfigImpl(project, languageTarget, options), testRootDisposable);
  }
  /**
   * Keeps the stub in place with a null config rather than restoring the real service.
   */
  public static void removeConfig(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    forceConfig(project, null, testRootDisposable);
  }


  /**
   * Each single-flag setter below replaces the whole forced config with one that has only that
   * option.
   */
  public static void setStrictNullChecks(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "strictNullChecks");
  }
  public static void setAllowJs(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "allowJs");
  }
  public static void setStrictBindCallApply(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "strictBindCallApply");
  }
  public static void setKeyofStringsOnly(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "keyofStringsOnly");
  }
  public static void setNoImplicitAny(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "noImplicitAny");
  }
  public static void setNoImplicitThis(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "noImplicitThis");
  }
  public static void setAllowSyntheticDefaultImports(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, "allowSyntheticDefaultImports");
  }

  /**
   * Sets only the target, with no options, so a flag set by an earlier call is dropped.
   */
  public static void setEsNext(@NotNull Project project, @NotNull Disposable testRootDisposable) {
    setTsConfigOptions(project, testRootDisposable, TypeScriptConfig.LanguageTarget.NEXT);
  }

  public static void configureGlobalTypesDirectory(@NotNull Project project, @NotNull Disposable disposable, @NotNull VirtualFile types) {
    ThreadingAssertions.assertEventDispatchThread();
    TypeScriptDefinitionFilesDirectory.forceTypesDirectory(disposable, types);
    VirtualFile[] children = types.getChildren();
    List<DownloadableFileSetDescription> sets =
      Stream.of(children).filter(el -> el.isDirectory()).map(el -> new DownloadableFileSetDescription() {
        @Override
        public @NotNull String getName() {
          String name = el.getName();
          return name;
        }

        @Override
        public @NotNull String getVersionString() {
          return "@types";
        }

        @Override
        public @NotNull List<? extends DownloadableFileDescription> getFiles() {
          return ContainerUtil.emptyList();
        }
      }).collect(Collectors.toUnmodifiableList());

    // The assert only runs with assertions enabled. Without them, an empty list makes the wait
    // condition 0 >= 0 true at once, and nothing is registered.
    assert !sets.isEmpty();
    // models is read only by the cleanup registered below. updateFinished is the counter the wait
    // loop polls.
    List<ScriptingLibraryModel> models = new ArrayList<>();
    AtomicInteger updateFinished = new AtomicInteger(0);
    for (DownloadableFileSetDescription set : sets) {
      // Each subdirectory becomes one library. A null model is not recorded, but it still counts
      // as a finished update.
      TypeScriptDefinitionFilesRootsProvider.LibraryCreator.collectRelatedPackagesAndCreateLibrary(project, set, types, null, it -> {
        if (it != null) models.add(it);
        updateFinished.incrementAndGet();
        return null;
      });
    }

    // The limit of 300 matches the five minutes in the message. The condition uses >= against the
    // number of sets, so one callback per set is enough, whether or not it produced a model.
    PlatformTestUtil.waitWithEventsDispatching("Model have not updated after 5 minutes", () -> updateFinished.get() >= sets.size(), 300);
    // Cleanup removes each library twice: first from the JS library manager, then from its library
    // table. The table change runs inside a write action because that table requires write access.
    // Indexing is awaited after each removal so the next test starts from settled indexes.
    Disposer.register(disposable, () -> {
      JSLibraryManager manager = JSLibraryManager.getInstance(project);
      for (ScriptingLibraryModel model : models) {
        manager.removeLibrary(model);
        WriteAction.run(() -> {
          LibraryTable table = manager.getLibraryTable(model.getLibraryLevel());
          table.removeLibrary(table.getLibraryByName(model.getName()));
        });
        IndexingTestUtil.waitUntilIndexesAreReady(project);
      }
    });
    // Waits for indexing so the new libraries' files are indexed before the test continues.
    IndexingTestUtil.waitUntilIndexesAreReady(project);
  }
  
  /**
   * Retries with no limit until an attempt reports a real update. Each attempt can block for up to
   * two five-minute waits.
   */
  public static void waitForLibraryUpdate(@NotNull CodeInsightTestFixture fixture) {
    while (!doWaitForLibraryUpdate(fixture.getProject())) ;
    IndexingTestUtil.waitUntilIndexesAreReady(fixture.getProject());
  }


  /// returns true if we really have waited for update.
  /// May be it couldn't see any updates - so you actually need retry it.
  private static boolean doWaitForLibraryUpdate(@NotNull Project project) {
    // Dispatches queued events first, so pending update requests reach the updater before flush is
    // called.
    UIUtil.dispatchAllInvocationEvents();
    // The non-blocking read action runs in smart mode, so flush is not called while indexing is in
    // progress. It runs on the application executor and yields the Deferred returned by flush.
    Future<Deferred<Boolean>> future = ReadAction.nonBlocking(() -> {
      TypeScriptConfigLibraryUpdater updater = project.getService(TypeScriptConfigLibraryUpdater.class);
      return updater.flush();
    }).inSmartMode(project).submit(AppExecutorUtil.getAppExecutorService());
    // Lets queued coroutine tasks and invocation events run while the read action is pending, so
    // this thread's event processing does not sit blocked until the future is waited on.
    CoroutineKt.executeSomeCoroutineTasksAndDispatchAllInvocationEvents(project);
    // Waiting is done in two steps: this one obtains the Deferred, and the final call waits for
    // its Boolean result.
    Deferred<Boolean> update = PlatformTestUtil.waitForFuture(future, 300_000); // 5 minutes
    UIUtil.dispatchAllInvocationEvents();
    return PlatformTestUtil.waitForFuture(FutureKt.asCompletableFuture(update), 300_000); // 5 minutes
  }


  /**
   * Replacement service that ignores the file passed in and answers every config lookup with
   * myConfig. Every file is treated as accessible, and the tracker is NEVER_CHANGED, so its
   * modification count stays the same even when forceConfig swaps the config.
   */
  private static class TypeScriptConfigTestServiceImpl implements TypeScriptConfigService {
    /**
     * Volatile so that a swap made by forceConfig on one thread is seen by lookups on other
     * threads without locking.
     */
    private volatile @Nullable TypeScriptConfig myConfig;
    private final @NotNull Project myProject;

    private TypeScriptConfigTestServiceImpl(@Nullable TypeScriptConfig config, @NotNull Project project) {
      myConfig = config;
      myProject = project;
    }

    @Override
    public @Nullable TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile jsFile) {
      return myConfig;
    }

    @Override
    public @Nullable TypeScriptConfig getPreferableConfig(@Nullable VirtualFile scopeFile) {
      return myConfig;
    }

    @Override
    public @Nullable TypeScriptConfig getPreferableOrParentConfig(@Nullable VirtualFile scopeFile) {
      return getPreferableConfig(scopeFile);
    }

    @Override
    public @Nullable TypeScriptConfig getDirectIncludePreferableConfig(@Nullable VirtualFile scopeFile) {
      return getPreferableConfig(scopeFile);
    }

    @Override
    public @NotNull List<VirtualFile> getRootConfigFiles() {
      // Returns an empty list when no config is forced, and otherwise a list holding only the
      // forced config's file.
      return ContainerUtil.createMaybeSingletonList(myConfig == null ? null : myConfig.getConfigFile());
    }

    @Override
    public boolean configGraphIncludesFile(@NotNull VirtualFile file, @NotNull TypeScriptConfig tsConfig) {
      // Uses reference equality, so only the forced instance counts. An equal but distinct config
      // object yields false.
      return tsConfig == myConfig;
    }

    @Override
    public @Nullable TypeScriptConfig parseConfigFile(@Nullable VirtualFile file) {
      final TypeScriptConfig config = myConfig;
      // Reads myConfig once into a local, so the null check and the file comparison see the same
      // config even if it is swapped concurrently. Any other file, or no forced config, gives
      // null.
      return config != null && config.getConfigFile().equals(file) ? config : null;
    }

    @Override
    public boolean isAccessible(@NotNull VirtualFile scopeFile, @NotNull VirtualFile referenced) {
      // Every file may reference every other file.
      return true;
    }

    @Override
    public @NotNull Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope) {
      return el -> true;
    }

    @Override
    public @NotNull IntPredicate getFilterId(@NotNull VirtualFile scope, boolean useProjectScopeGraph) {
      // The id filter also accepts everything, whatever the value of useProjectScopeGraph.
      return el -> true;
    }

    @Override
    public @NotNull IntPredicate getFilterId(@NotNull VirtualFile scope) {
      // Delegates with useProjectScopeGraph set to false, which the overload ignores anyway.
      return getFilterId(scope, false);
    }

    @Override
    public @NotNull Condition<VirtualFile> getIsInGraphCondition(@NotNull VirtualFile scope) {
      // Uses the real graph cache rather than myConfig. requireNonNull throws if the cache has no
      // graph for scope.
      JSImportGraph fileScopeGraph = JSConfigGraphCache.getService(myProject).getFileScopeGraph(scope);
      return Objects.requireNonNull(fileScopeGraph)::containsFile;
    }

    @Override
    public @NotNull ModificationTracker getTracker() {
      return ModificationTracker.NEVER_CHANGED;
    }

    @Override
    public boolean isImplicitIncludedNodeModulesFile(@NotNull Project project,
                                                     @NotNull VirtualFile file,
                                                     @NotNull VirtualFile topDirectory) {
      // Delegates to the real implementation's static check.
      return TypeScriptConfigServiceImpl.isImplicitIncludedNodeModulesFile(PsiManager.getInstance(project), file, topDirectory);
    }

    @Override
    public @NotNull Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file) {
      // Builds and initializes a new import graph on every call. Nothing is cached.
      JSFileImports imports = JSFileImportsFactory.createFileScopeImports(myProject, file);
      return new JSImportGraph(imports).initialize().getNodes();
    }
  }

  /**
   * Each flag is true if its name appears in the options or the base plain config returns true, so
   * options can turn flags on but never off. Unknown option strings are ignored. "strict" turns on
   * both strictNullChecks and strictBindCallApply, but none of the other flags.
   */
  public static class TypeScriptTestConfigImpl extends TypeScriptPlainConfigImpl {
    private final TypeScriptConfig.LanguageTarget myLanguageTarget;
    private final String[] myOptions;

    protected TypeScriptTestConfigImpl(Project project, TypeScriptConfig.LanguageTarget target, String... options) {
      super(project);
      myLanguageTarget = target;
      myOptions = options;
    }

    @Override
    public boolean strictNullChecks() {
      return ArrayUtil.contains("strictNullChecks", myOptions) ||
             ArrayUtil.contains("strict", myOptions) ||
             super.strictNullChecks();
    }

    @Override
    public boolean allowJs() {
      return ArrayUtil.contains("allowJs", myOptions) ||
             super.allowJs();
    }

    @Override
    public boolean checkJs() {
      return ArrayUtil.contains("checkJs", myOptions) ||
             super.checkJs();
    }

    @Override
    public boolean noImplicitOverride() {
      return ArrayUtil.contains("noImplicitOverride", myOptions) ||
             super.noImplicitOverride();
    }

    @Override
    public boolean strictBindCallApply() {
      return ArrayUtil.contains("strictBindCallApply", myOptions) ||
             ArrayUtil.contains("strict", myOptions) ||
             super.strictBindCallApply();
    }

    @Override
    public boolean noLib() {
      return ArrayUtil.contains("noLib", myOptions) ||
        super.noLib();
    }

    @Override
    public boolean keyofStringsOnly() {
      return ArrayUtil.contains("keyofStringsOnly", myOptions) ||
             super.keyofStringsOnly();
    }

    @Override
    public boolean noImplicitAny() {
      return ArrayUtil.contains("noImplicitAny", myOptions) ||
             super.noImplicitAny();
    }

    @Override
    public boolean noImplicitThis() {
      return ArrayUtil.contains("noImplicitThis", myOptions) ||
             super.noImplicitThis();
    }

    @Override
    public boolean isolatedModules() {
      return ArrayUtil.contains("isolatedModules", myOptions) ||
             super.isolatedModules();
    }

    @Override
    public boolean allowSyntheticDefaultImports() {
      return ArrayUtil.contains("allowSyntheticDefaultImports", myOptions) ||
             super.allowSyntheticDefaultImports();
    }

    @Override
    public boolean suppressExcessPropertyChecks() {
      // The option string checked here is "suppressExcessPropertyErrors", not the method's name.
      return ArrayUtil.contains("suppressExcessPropertyErrors", myOptions) ||
             super.suppressExcessPropertyChecks();
    }

    @Override
    public @NotNull JSImportsValues importsNotUsedAsValues() {
      // The mere presence of the name selects ERROR. There is no way to choose another value
      // through the options.
      return ArrayUtil.contains("importsNotUsedAsValues", myOptions) ? JSImportsValues.ERROR : super.importsNotUsedAsValues();
    }

    @Override
    public boolean preserveSymlinks() {
      return ArrayUtil.contains("preserveSymlinks", myOptions) ||
           super.preserveSymlinks();
    }

    @Override
    public boolean experimentalDecorators() {
      return ArrayUtil.contains("experimentalDecorators", myOptions) ||
             super.experimentalDecorators();
    }

    @Override
    public @NotNull LanguageTarget getLanguageTarget() {
      return myLanguageTarget != null ? myLanguageTarget : super.getLanguageTarget();
    }

    @Override
    public boolean verbatimModuleSyntax() {
      return ArrayUtil.contains("verbatimModuleSyntax", myOptions) ||
             super.verbatimModuleSyntax();
    }
  }


}
