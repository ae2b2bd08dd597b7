/*
 * Reports the version of an npm package as seen from the project's working directory, by running
 * the package with "--version" through the project's Node.js interpreter and caching the parsed
 * result for each package. fetchVersion hands the consumer a cached or package.json version at
 * once. If that entry is stale, it joins or starts one shared Fetch for the package and calls the
 * consumer again only when the fetched version differs. Every fetch and every waiter runs on one
 * sequential executor, and each finished fetch stores a VersionInfo and drops its in-progress
 * entry. An entry is stale when a recorded tracker count has changed or the package.json version
 * no longer matches.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service rather than a simple utility for versions caching.
 */
public class WorkingDirectoryDependentNpmPackageVersionManager {

  private static final Logger LOG = Logger.getInstance(WorkingDirectoryDependentNpmPackageVersionManager.class);
  /**
   * Static, so it is shared by every project; tasks run one at a time in submission order, which
   * notifyWhenDone relies on.
   */
  private static final ExecutorService ourExecutorService = SequentialTaskExecutor
    .createSequentialApplicationPoolExecutor(WorkingDirectoryDependentNpmPackageVersionManager.class.getSimpleName() + " Pool");

  private final Project myProject;
  private final ConcurrentMap<NodePackage, VersionInfo> myVersionCache;

  /**
   * Holds at most one pending Fetch per package, so concurrent callers reuse a single npm run; the
   * entry is removed when that fetch finishes.
   */
  private final ConcurrentMap<NodePackage, Fetch> myFetchInProgressByPkgMap;
  /**
   * createModCounts reads these in list order and the resulting arrays are compared position by
   * position, so the order must stay fixed.
   */
  private final List<ModificationTracker> myModificationTrackers;

  public WorkingDirectoryDependentNpmPackageVersionManager(@NotNull Project project) {
    myVersionCache = ContainerUtil.newConcurrentMap();
    myFetchInProgressByPkgMap = ContainerUtil.newConcurrentMap();
    myProject = project;
    // Bumped on every IDE deactivation, so every cached entry becomes stale once the user switches
    // away and back.
    SimpleModificationTracker switchedOutModificationTracker = new SimpleModificationTracker();
    myModificationTrackers = ContainerUtil.newArrayList(
      switchedOutModificationTracker,
      VirtualFileManager.getInstance()
    );

    project.getMessageBus().connect().subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {
      @Override
      public void applicationDeactivated(@NotNull IdeFrame ideFrame) {
        switchedOutModificationTracker.incModificationCount();
      }
    });
  }

  @NotNull
  public static WorkingDirectoryDependentNpmPackageVersionManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, WorkingDirectoryDependentNpmPackageVersionManager.class);
  }

  public void fetchVersion(@NotNull NodePackage pkg,
                           @NotNull Consumer<SemVer> versionConsumer) {
    VersionInfo info = myVersionCache.get(pkg);
    // Lazy so package.json is read at most once per call, then reused for both the initial value
    // and the staleness check.
    NullableLazyValue<SemVer> pkgVersionFromPackageJsonValue = NullableLazyValue.createValue(() -> pkg.getVersion());
    // A fetched project version wins over package.json; e.g. cache 2.1.0 and package.json 2.0.0
    // gives the consumer 2.1.0 first.
    SemVer initialVersion = info != null && info.myPkgVersionInProjectRoot != null
                            ? info.myPkgVersionInProjectRoot
                            : pkgVersionFromPackageJsonValue.getValue();
    versionConsumer.accept(initialVersion);
    // An up-to-date entry ends here, so the consumer is called exactly once.
    if (info != null && info.isModCountsUpToDate() && Objects.equals(pkgVersionFromPackageJsonValue.getValue(), info.myPkgVersionFromPackageJson)) {
      return;
    }
    Fetch newFetch = new Fetch(pkg);
    // If another caller already registered a Fetch, newFetch is dropped without ever being
    // started.
    Fetch prevFetch = myFetchInProgressByPkgMap.putIfAbsent(pkg, newFetch);
    Fetch fetch = ObjectUtils.notNull(prevFetch, newFetch);
    fetch.notifyWhenDone(versionConsumer, initialVersion);
  }

  @NotNull
  private SemVer fetchProjectVersion(@NotNull NodePackage pkg) throws ExecutionException {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException("Unresolved interpreter");
    }
    // Electron interpreters are rejected before any process is launched.
    if (interpreter instanceof NodeJsLocalInterpreter && ((NodeJsLocalInterpreter)interpreter).isElectron()) {
      throw new ExecutionException("Electron Node.js interpreter is not supported");
    }

    GeneralCommandLine commandLine = NpmUtil.createNpmCommandLine(
      getWorkingDir(),
      interpreter,
      pkg,
      null,
      Collections.singletonList("--version")
    );
    ProcessOutput output;
    try {
      // The npm process gets 5000 ms; a timeout is reported through isTimeout rather than an
      // exception.
      output = NodeCommandLineUtil.execute(commandLine, 5000L);
    } catch (ExecutionException e) {
      throw new ExecutionException("Cannot fetch version (" + commandLine.getCommandLineString() + ")", e);
    }
    if (output.isTimeout()) {
      throw new ExecutionException("Cannot fetch version: timed out (" + commandLine.getCommandLineString() + ")");
    }
    if (output.getExitCode() != 0) {
      throw new ExecutionException(
        "Cannot fetch version: non-zero exit code " + output.getExitCode() + " (" + commandLine.getCommandLineString() + "), " +
        "stdout: " + output.getStdout() + ", stderr: " + output.getStderr()
      );
    }
    List<String> stdout = output.getStdoutLines(true);
    // Anything other than exactly one output line is treated as unparseable rather than guessing
    // which line holds the version.
    if (stdout.size() != 1) {
      throw new ExecutionException(
        "Cannot parse version: expected single line, actual lines " + stdout + " (" + commandLine.getCommandLineString() + ")"
      );
    }
    // A leading "v" is stripped first, so output "v6.14.4" parses as 6.14.4.
    SemVer version = SemVer.parseFromText(StringUtil.trimStart(stdout.get(0), "v"));
    if (version == null) {
      throw new ExecutionException("Cannot parse version from '" + stdout.get(0) + "' (" + commandLine.getCommandLineString() + ")");
    }
    return version;
  }

  @NotNull
  private File getWorkingDir() {
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(myProject);
    if (projectRoot != null) {
      return VfsUtilCore.virtualToIoFile(projectRoot);
    }
    // Falls back to the user home directory when no project directory can be guessed.
    return new File(SystemProperties.getUserHome());
  }

  private class Fetch {
    private final AtomicBoolean myStarted;
    private final FutureTask<SemVer> myFuture;

    private Fetch(@NotNull NodePackage pkg) {
      myStarted = new AtomicBoolean(false);
      // Every Throwable is caught, so a failed fetch still caches a null version, and it is not
      // retried until a tracker count or the package.json version changes.
      myFuture = new FutureTask<>(() -> {
        SemVer version = null;
        try {
          version = fetchProjectVersion(pkg);
        }
        catch (Throwable t) {
          LOG.warn("Failed to fetch version for " + pkg.getSystemDependentPath(), t);
        }
        finally {
          // The package.json version is read again at completion, and that value is what later
          // staleness checks compare against.
          myVersionCache.put(pkg, new VersionInfo(pkg.getVersion(), version));
          myFetchInProgressByPkgMap.remove(pkg);
        }
        return version;
      });
    }

    public void notifyWhenDone(@NotNull Consumer<SemVer> consumer, @Nullable SemVer initialVersion) {
      // Only the first caller queues the future; later callers just add their own waiter behind
      // it.
      if (myStarted.compareAndSet(false, true)) {
        ourExecutorService.execute(myFuture);
      }
      ourExecutorService.execute(() -> {
        SemVer version = null;
        try {
          // FutureTask.run does nothing once the task has started or finished, and because the
          // executor is sequential the queued future has already completed, so get returns without
          // blocking.
          myFuture.run();
          version = myFuture.get();
        }
        catch (InterruptedException e) {
          LOG.warn("Fetch interrupted", e);
        }
        catch (java.util.concurrent.ExecutionException e) {
          LOG.warn("Unexpected exception", e);
        }
        // The consumer hears only about changes: fetched 2.0.0 against initial 2.0.0 is silent,
        // while a failed fetch (null) against 2.0.0 delivers null.
        if (!Objects.equals(initialVersion, version)) {
          consumer.accept(version);
        }
      });
    }
  }

  /**
   * Snapshot taken when a fetch finishes: both versions plus the tracker counts at that moment.
   */
  private class VersionInfo {
    private final SemVer myPkgVersionFromPackageJson;
    private final SemVer myPkgVersionInProjectRoot;
    private final long[] myModificationCounts;

    VersionInfo(@Nullable SemVer pkgVersionFromPackageJson,
                @Nullable SemVer pkgVersionInProjectRoot) {
      myPkgVersionFromPackageJson = pkgVersionFromPackageJson;
      myPkgVersionInProjectRoot = pkgVersionInProjectRoot;
      myModificationCounts = createModCounts();
    }

    boolean isModCountsUpToDate() {
      // A change in any tracker since creation makes the arrays differ, which marks the entry
      // stale.
      return Arrays.equals(myModificationCounts, createModCounts());
    }
  }

  /**
   * Builds one count per tracker, in list order, so that two snapshots can be compared with
   * Arrays.equals.
   */
  private long @NotNull [] createModCounts() {
    long[] counts = new long[myModificationTrackers.size()];
    for (int i = 0; i < myModificationTrackers.size(); i++) {
      counts[i] = myModificationTrackers.get(i).getModificationCount();
    }
    return counts;
  }
}
