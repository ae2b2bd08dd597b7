/*
 * Installs npm packages for tests that run on a Node.js app rule, running npm, pnpm or yarn as OS
 * processes with a release-age gate and bounded fetches. installGlobalPackages resolves versions,
 * caching them for twenty minutes, and installs only when package.json differs. Command lines get
 * the mirror registry only while hostExists finds its host reachable, a static result reused for
 * one minute. Each process runs with a twenty-minute timeout; captureProcessOutput reports a
 * failed or timed-out run as an unavailable resource, while installOrCi accepts failure so that
 * 'npm ci' can fall back to 'npm install'.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.debugger.NodeJsAppRule;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.execution.ProcessWithCmdLine;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.platform.testFramework.io.ExternalResourcesChecker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.junit.AssumptionViolatedException;

public class InstallNpmModules {
  /**
   * Side file that holds resolved versions; getLatestVersions reuses it while its modification
   * time is under twenty minutes old.
   */
  @NonNls private static final String PACKAGE_JSON_LAST_VERSIONS = "package.last.versions.json";
  private final @NotNull NodeJsAppRule myNodeJsAppRule;
  private static final String REGISTRY_HOST = "registry-mirror.example";
  public static final String REGISTRY_URL = "https://" + REGISTRY_HOST + "/artifactory/api/npm/npm-all";
  /**
   * Shared by all instances and threads: the nanoTime of the last reachability probe paired with
   * its result, null until the first probe. It is read without a lock in hostExists and written
   * under the class lock.
   */
  private static Pair<Long, Boolean> ourRegistryHostCheckResult = null;

  public InstallNpmModules(@NotNull NodeJsAppRule nodeJsAppRule) {
    myNodeJsAppRule = nodeJsAppRule;
  }

  /**
   * The steps run in order: create the directory, resolve versions, compare them with any existing
   * package.json, and only on a mismatch write package.json and install.
   */
  public void installGlobalPackages(final @NotNull Path rootDir, final @NotNull @Unmodifiable Map<String, String> packagesWithVersion)
    throws Exception {

    Files.createDirectories(rootDir);
    Map<String, SemVer> packages = getLatestVersions(rootDir, packagesWithVersion);
    // When the existing package.json already matches the resolved versions, nothing is written or
    // installed.
    if (checkModulesVersions(rootDir, packages)) {
      return;
    }
    System.out.println("Installing " + packagesWithVersion.size() + " packages in " + rootDir.toString());
    // package.json is written from resolved SemVers rather than the caller's raw specs, so a later
    // checkModulesVersions compares like with like.
    InstallNpmModulesUtil.createPackageJson(packages, rootDir, "package.json");
    time(() -> runPlainNpmInstall(rootDir), String.format("npm install %s packages", packagesWithVersion.size()));
    // The VFS is refreshed only when the write-intent lock is held. Otherwise this call leaves the
    // VFS as it was.
    if (ApplicationManager.getApplication().isWriteIntentLockAcquired()) {
      VirtualFileManager.getInstance().refreshWithoutFileWatcher(false);
    }
  }

  public void runNpmInstallCommand(@NotNull VirtualFile workingDirectory, String... arguments) {
    runNpmInstallCommand(workingDirectory, true, arguments);
  }

  public void runNpmInstallCommand(@NotNull VirtualFile workingDirectory, boolean refresh, String... arguments) {
    Path workingDirectoryIo = workingDirectory.toNioPath();
    // Every argument must be a flag; installOrCi rejects anything else.
    time(() -> installOrCi(workingDirectoryIo, arguments), "npm install for package json");
    if (refresh) {
      workingDirectory.refresh(false, true);
    }
  }

  public void installNpmPackage(@NotNull VirtualFile workingDirectory, @NotNull String packageSpec, String... arguments) {
    installNpmPackage(workingDirectory, true, packageSpec, arguments);
  }

  public void installNpmPackage(@NotNull VirtualFile workingDirectory, boolean refresh, @NotNull String packageSpec, String... arguments) {
    Path workingDirectoryIo = workingDirectory.toNioPath();
    // The spec goes first, so the command becomes 'install <spec> <arguments...>' plus the
    // --before flag that runPlainNpmInstall appends.
    time(() -> runPlainNpmInstall(workingDirectoryIo, ArrayUtil.prepend(packageSpec, arguments)), "npm install " + packageSpec);
    if (refresh) {
      workingDirectory.refresh(false, true);
    }
  }

  /**
   * Any argument that does not start with '-' is refused. For example ("lodash") throws and
   * ("--save-dev") passes. A flag that takes a value must be one token: "--tag=next" passes, but
   * "--tag", "next" fails on "next".
   */
  private void installOrCi(@NotNull Path workingDirectory, String... arguments) {
    List<String> args = Arrays.asList(arguments);
    String packageArg = ContainerUtil.find(args, it -> !it.startsWith("-"));
    if (packageArg != null) {
      throw new IllegalArgumentException(
        "'" + packageArg + "' looks like a package. Install a named package with installNpmPackage. Pass a flag as one --name=value token.");
    }
    // useNpmCi decides from the lock file's presence and the arguments whether 'npm ci' is tried
    // at all.
    boolean hasLockFile = Files.exists(workingDirectory.resolve("package-lock.json"));
    if (!InstallNpmModulesUtil.useNpmCi(hasLockFile, args)) {
      runPlainNpmInstall(workingDirectory, arguments);
      return;
    }

    GeneralCommandLine ciCommandLine = createNpmCommandLine(workingDirectory, ArrayUtil.prepend("ci", arguments));
    // best-effort, with a fallback to 'npm install'
    ProcessOutput output = runProcessAllowFailure(ciCommandLine);
    // Success needs both a zero exit code and no timeout.
    if (output.getExitCode() == 0 && !output.isTimeout()) {
      doLog("'npm ci' installed the locked versions in " + workingDirectory + "\n");
      return;
    }
    // A timeout is reported rather than retried with 'npm install', so a hung run costs one
    // twenty-minute timeout, not two.
    if (output.isTimeout()) {
      // a timeout gives up the same way plain 'npm install' does
      throw (RuntimeException)ExternalResourcesChecker.reportUnavailability("OS process (" + output + "): " + ciCommandLine.getCommandLineString(),
                                                                            new IOException("Failed to run 'npm ci': " + output));
    }
    // Any other failure, meaning a non-zero exit within the time limit, is retried as plain
    // install with the same arguments.
    doLog("'npm ci' failed in " + workingDirectory + " (" + output + "). Falling back to 'npm install'.\n");
    runPlainNpmInstall(workingDirectory, arguments);
  }

  private void runPlainNpmInstall(@NotNull Path workingDirectory, String... arguments) {
    // The npm --before flag is appended only when the caller supplied none, so a caller's own flag
    // is kept and not duplicated.
    String[] args = InstallNpmModulesUtil.hasBeforeFlag(Arrays.asList(arguments))
                    ? arguments
                    : ArrayUtil.append(arguments, InstallNpmModulesUtil.npmBeforeFlag());
    // "install" leads the arguments. For example ("--save") becomes 'install --save <before
    // flag>'.
    runNpmProcess(workingDirectory, ArrayUtil.prepend("install", args));
  }

  /**
   * Runs the given package manager through a NodeTargetRun for the project. A checked
   * ExecutionException is rethrown wrapped in a RuntimeException.
   */
  public void runNpmInstallCommand(@NotNull Project project,
                                   @NotNull NodePackage npmPkg,
                                   @NotNull VirtualFile workingDirectory,
                                   boolean refresh) {
    Path workingDirectoryIo = workingDirectory.toNioPath();
    time(() -> {
      try {
        runNpmInstall(project, npmPkg, workingDirectoryIo);
      }
      catch (ExecutionException e) {
        throw new RuntimeException(e);
      }
    }, npmPkg.getName() + " install");
    if (refresh) {
      workingDirectory.refresh(false, true);
    }
  }

  /**
   * Builds the command line with NpmUtil for whatever package is passed, then adds the yarn
   * release-age and fetch-bound environment variables. Failure to build it is rethrown unchecked.
   */
  public static @NotNull GeneralCommandLine createYarnCommandLine(@NotNull NodeJsInterpreter interpreter,
                                                                  @NotNull NodePackage yarnPackage,
                                                                  @NotNull Path workingDirectory,
                                                                  @Nullable NpmCommand command,
                                                                  @NotNull List<String> arguments) {
    GeneralCommandLine commandLine;
    try {
      commandLine = NpmUtil.createNpmCommandLine(workingDirectory, interpreter, yarnPackage, command, arguments);
    }
    catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
    // release-age gate and bounded registry fetches for yarn
    return commandLine
      .withEnvironment(InstallNpmModulesUtil.yarnMinimalAgeGateEnvironment())
      .withEnvironment(InstallNpmModulesUtil.yarnFetchBoundsEnvironment());
  }

  /**
   * The caller's arguments come first, then the optional registry, then --no-immutable. The
   * working directory is always refreshed afterwards.
   */
  public void runNpmInstallCommand(@NotNull NodeJsInterpreter interpreter,
                                   @NotNull NodePackage npmPackage,
                                   @NotNull VirtualFile workingDirectory,
                                   String... arguments) {
    GeneralCommandLine commandLine = createYarnCommandLine(interpreter, npmPackage, workingDirectory.toNioPath(), NpmCommand.INSTALL,
                                                           Arrays.asList(arguments));
    // The mirror registry is added only while its host is reachable, as cached by hostExists.
    if (hostExists()) {
      commandLine.withParameters("--registry").withParameters(REGISTRY_URL);
    }
    // disable immutable installs
    commandLine.withParameters("--no-immutable");
    time(() -> runProcess(commandLine), "install dependencies");
    workingDirectory.refresh(false, true);
  }

  public void installPackagesForPackageJson(@NotNull VirtualFile packageJson) {
    // The install runs in the directory that holds the given package.json, through the flags-only,
    // refreshing overload.
    VirtualFile parent = packageJson.getParent();
    runNpmInstallCommand(parent);
  }

  /**
   * @param packagesToInstall package name - package version from package.json or null if version is not set
   * @return updated to latest available versions
   */
  private Map<String, SemVer> getLatestVersions(Path rootDir, final @Unmodifiable Map<String, String> packagesToInstall) throws Exception {
    Path packageJsonPath = rootDir.resolve(PACKAGE_JSON_LAST_VERSIONS);
    // The cache is reused when it was modified in the last twenty minutes. For example, a file
    // written 19 minutes ago is read back, while one written 21 minutes ago is resolved again with
    // 'npm view'.
    if (Files.exists(packageJsonPath) && System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(20) <= Files.getLastModifiedTime(packageJsonPath).toMillis()) {
      return InstallNpmModulesUtil.readVersionsFromPackageJson(packageJsonPath);
    }
    // A ConcurrentHashMap is used because the parallel stream collects into this supplied map from
    // several threads.
    Map<String, SemVer> map = new ConcurrentHashMap<>();
    // Holds the first failure from any worker thread, in its original type, before the stream
    // wraps checked exceptions.
    Ref<Exception> exceptionRef = new Ref<>();
    time(() -> EntryStream.of(packagesToInstall)
      .parallel()
      .mapToValue((k, v) -> {
        try {
          return getModuleVersionFromNpm(rootDir, k, v);
        }
        catch (AssumptionViolatedException e) {
          // AssumptionViolatedException is rethrown unwrapped so that it keeps its type.
          exceptionRef.setIfNull(e);
          throw e;
        }
        catch (Exception e) {
          exceptionRef.setIfNull(e);
          throw new RuntimeException(e);
        }
      })
      .toCustomMap((a, b) -> a, () -> map),

         String.format("'npm view version' for %s packages", packagesToInstall.size()));
    if (!exceptionRef.isNull()) {
      throw exceptionRef.get();
    }
    // The cache file is written only after every package resolved without error.
    InstallNpmModulesUtil.createPackageJson(map, rootDir, PACKAGE_JSON_LAST_VERSIONS);
    return map;
  }

  private SemVer getModuleVersionFromNpm(Path rootDir, @NotNull String packageName, @Nullable String versionSpec) {
    // A spec that SemVer.parseFromText accepts is taken as an exact pin and returned without
    // running npm.
    SemVer exactPin = versionSpec != null ? SemVer.parseFromText(versionSpec) : null;
    if (exactPin != null) {
      return exactPin;
    }
    String spec = versionSpec == null ? packageName : packageName + "@" + versionSpec;
    // A missing spec or one with no digits, such as "latest", is treated as a dist-tag. A spec
    // like "^2" contains a digit, so it is not.
    boolean distTagSpec = versionSpec == null || versionSpec.chars().noneMatch(Character::isDigit);

    // The JSON holds both the version list and the publish times that
    // chooseVersionWithMinReleaseAge weighs against RELEASE_CUTOFF.
    String json = runNpmProcess(rootDir, "view", spec, "version", "time", "--json");
    return InstallNpmModulesUtil.chooseVersionWithMinReleaseAge(spec, json, distTagSpec, InstallNpmModulesUtil.RELEASE_CUTOFF);
  }

  private GeneralCommandLine createNpmCommandLine(Path rootDir, String... args) {
    // The order is fixed: "-d", the caller's arguments, the no-audit and no-fund flags, the
    // fetch-bound environment and the working directory. The registry flags go last, and only when
    // the host is reachable.
    GeneralCommandLine commandLine = myNodeJsAppRule.createNpmCommand()
      .withParameters("-d")
      .withParameters(args)
      .withParameters(InstallNpmModulesUtil.npmNoAuditFundFlags())
      // bounded registry fetches
      .withEnvironment(InstallNpmModulesUtil.npmFetchBoundsEnvironment())
      .withWorkingDirectory(rootDir);
    if (hostExists()) {
      commandLine.withParameters("--registry=" + REGISTRY_URL, "--replace-registry-host=npmjs");
    }
    return commandLine;
  }

  private String runNpmProcess(Path rootDir, String... args) {
    // The description is the argument array, for example "[view, lodash, version, time, --json]".
    // The result is the trimmed stdout.
    return time(() -> runProcess(createNpmCommandLine(rootDir, args)), Arrays.toString(args));
  }

  private void runNpmInstall(@NotNull Project project, @NotNull NodePackage npmPkg, @NotNull Path rootDir, String... args)
    throws ExecutionException {

    // pnpm is gated by release age through pnpm-workspace.yaml
    Path createdGateFile = writePnpmReleaseAgeGate(npmPkg, rootDir);
    try {
      NodeTargetRun targetRun = new NodeTargetRun(new NodeJsLocalInterpreter(myNodeJsAppRule.getExePath()),
                                                  project, null,
                                                  NodeTargetRunOptions.of(false));
      // "--loglevel info" comes before the caller's arguments.
      List<String> argList = ContainerUtil.concat(List.of("--loglevel", "info"), Arrays.asList(args));
      // npm is gated by the --before flag
      if ("npm".equals(npmPkg.getName())) {
        argList = ContainerUtil.append(argList, InstallNpmModulesUtil.npmBeforeFlag());
      }
      if ("yarn".equals(npmPkg.getName())) {
        SemVer yarnVersion = NodePackageVersionUtil.getPackageVersion(Path.of(npmPkg.getSystemDependentPath()));
        doLog("yarn " + yarnVersion + " has no release-age setting, so this install is not gated (WEB-79149).\n");
      }
      if (hostExists()) {
        argList = ContainerUtil.concat(argList, List.of("--registry", REGISTRY_URL));
      }

      // configureNpmCommand fills in targetRun for an install in rootDir. runProcess then reports
      // a failure as unavailability.
      NpmUtil.configureNpmCommand(targetRun, npmPkg, rootDir, NpmCommand.INSTALL, argList);
      runProcess(targetRun);
    }
    finally {
      deleteCreatedGateFile(createdGateFile);
    }
  }

  /**
   * @return the workspace file created by this call, so the caller may delete it once the install
   * finishes, or null if no file was created
   */
  private static @Nullable Path writePnpmReleaseAgeGate(@NotNull NodePackage npmPkg, @NotNull Path rootDir) {
    // Every manager other than pnpm gets no workspace file.
    if (!"pnpm".equals(npmPkg.getName())) {
      return null;
    }
    SemVer version = NodePackageVersionUtil.getPackageVersion(Path.of(npmPkg.getSystemDependentPath()));
    // An unknown version, or one below PNPM_MIN_RELEASE_AGE_VERSION, leaves the install ungated
    // and writes nothing.
    if (version == null || version.compareTo(InstallNpmModulesUtil.PNPM_MIN_RELEASE_AGE_VERSION) < 0) {
      doLog("pnpm " + version + " has no minimumReleaseAge setting, so this install is not gated (WEB-79149).\n");
      return null;
    }
    Path workspaceFile = rootDir.resolve("pnpm-workspace.yaml");
    try {
      boolean existed = Files.exists(workspaceFile);
      // Existing content is passed in so that the setting is added to it. It is null when the file
      // is absent.
      String existing = existed ? Files.readString(workspaceFile) : null;

      String updated = InstallNpmModulesUtil.addPnpmMinimumReleaseAge(existing);
      // A null result from addPnpmMinimumReleaseAge means nothing is written.
      if (updated == null) {
        return null;
      }
      Files.writeString(workspaceFile, updated);
      doLog("Gated the pnpm install by release age in " + workspaceFile + "\n");
      // A file that existed before is returned as null, so it keeps the added setting and is never
      // deleted. Only a file this call created is handed back for deletion.
      return existed ? null : workspaceFile;
    }
    catch (IOException e) {
      throw new RuntimeException("Failed to write " + workspaceFile, e);
    }
  }

  /**
   * A failed delete is only logged, so the finally block in runNpmInstall never replaces an
   * install exception with this one.
   */
  private static void deleteCreatedGateFile(@Nullable Path createdGateFile) {
    if (createdGateFile == null) {
      return;
    }
    try {
      Files.deleteIfExists(createdGateFile);
    } catch (IOException e) {
      doLog("Failed to delete " + createdGateFile + ". The project now looks like a pnpm workspace monorepo: " + e + "\n");
    }
  }

  /**
   * This returns false when rootDir has no package.json, which forces an install.
   */
  private static boolean checkModulesVersions(Path rootDir, @NotNull Map<String, SemVer> requiredVersions) throws IOException {
    Path packageJson = rootDir.resolve("package.json");
    if (!Files.exists(packageJson)) {
      return false;
    }
    Map<String, SemVer> existing = InstallNpmModulesUtil.readVersionsFromPackageJson(packageJson);
    return InstallNpmModulesUtil.compareVersions(requiredVersions, existing);
  }

  /**
   * The process is started through the target run, and its output goes through the same success
   * check as GeneralCommandLine runs.
   */
  private static void runProcess(@NotNull NodeTargetRun targetRun) throws ExecutionException {
    ProcessWithCmdLine processWithCmdLine = targetRun.startProcessEx();
    String commandLine = processWithCmdLine.getCommandLinePresentation();
    KillableProcessHandler processHandler = processWithCmdLine.getProcessHandler();
    captureProcessOutput(commandLine, processHandler);
  }

  // a non-zero exit code or a timeout is reported as an unavailable external resource
  public static @NotNull ProcessOutput captureProcessOutput(@NotNull String commandLine,
                                                            @NotNull KillableProcessHandler processHandler) {
    ProcessOutput processOutput = runProcessAllowFailure(commandLine, processHandler);
    // Success means exit code 0 with no timeout. Anything else goes to reportUnavailability, whose
    // result is returned as is.
    if (processOutput.getExitCode() != 0 || processOutput.isTimeout()) {
      return ExternalResourcesChecker.reportUnavailability("OS process (" + processOutput + "): " + commandLine,
                                                           new IOException("Failed to run '" + commandLine + "': " + processOutput));
    }
    return processOutput;
  }

  /**
   * Run a process and return its output, possibly failed, as opposed to {@link #captureProcessOutput}, which reports an unsuccessful
   * run as unavailability. Use it where a failure is an expected outcome the caller checks itself, e.g. 'npm ci' with a fallback.
   */
  public static @NotNull ProcessOutput runProcessAllowFailure(@NotNull GeneralCommandLine line) {
    // A handler that cannot be created throws unchecked, from createProcessHandler, before
    // anything runs.
    return runProcessAllowFailure(line.getCommandLineString(), createProcessHandler(line));
  }

  private static @NotNull ProcessOutput runProcessAllowFailure(@NotNull String commandLine, @NotNull KillableProcessHandler processHandler) {
    doLog("Running '" + commandLine + "' ...\n");
    // The twenty-minute limit is 1,200,000 ms, which fits in the int that runProcess takes.
    final ProcessOutput processOutput = new CapturingProcessRunner(processHandler).
      runProcess((int)TimeUnit.MINUTES.toMillis(20), true);
    // stderr is logged only when it has non-blank content.
    if (!StringUtil.isEmptyOrSpaces(processOutput.getStderr())) {
      doLog("\n[stderr] " + processOutput.getStderr() + "\n");
    }
    return processOutput;
  }

  private static @NotNull KillableProcessHandler createProcessHandler(@NotNull GeneralCommandLine line) {
    try {
      return new KillableProcessHandler(line);
    }
    catch (ExecutionException e) {
      throw new RuntimeException("Failed to create process for '" + line.getCommandLineString() + "'", e);
    }
  }

  public static @NotNull String runProcess(@NotNull GeneralCommandLine line) {
    // stdout is trimmed, so the trailing newline from a command such as 'npm view' is dropped.
    return captureProcessOutput(line.getCommandLineString(), createProcessHandler(line)).getStdout().trim();
  }

  private static boolean hostExists() {
    // A fresh cached result, no older than one minute, is returned without locking.
    Pair<Long, Boolean> pair = ourRegistryHostCheckResult;
    if (pair != null) {
      long nanoTime = System.nanoTime();
      // Comparing a difference of nanoTime values, not the raw values, keeps the age right even if
      // nanoTime wraps.
      if (nanoTime - pair.getFirst() <= TimeUnit.MINUTES.toNanos(1)) {
        return pair.getSecond();
      }
    }

    // The check is repeated under the class lock, so callers that race on a stale result cause a
    // single probe, and the rest reuse it.
    synchronized (InstallNpmModules.class) {
      pair = ourRegistryHostCheckResult;
      if (pair != null) {
        long nanoTime = System.nanoTime();
        if (nanoTime - pair.getFirst() <= TimeUnit.MINUTES.toNanos(1)) {
          return pair.getSecond();
        }
      }
      boolean value = doCheckHostExists();
      pair = Pair.create(System.nanoTime(), value);
      ourRegistryHostCheckResult = pair;
    }
    return pair.getSecond();
  }

  private static boolean doCheckHostExists() {
    try {
      // The reachability probe waits 500 ms. Any IOException, such as an unknown host, counts as
      // unreachable.
      return InetAddress.getByName(REGISTRY_HOST).isReachable(500);
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * If r throws, the exception propagates and no duration is logged.
   */
  public static <TThrowable extends Throwable> void time(ThrowableRunnable<TThrowable> r, String description) throws TThrowable {
    long start = System.nanoTime();
    r.run();
    doLog(String.format("'%s' done in %d ms\n", description, TimeoutUtil.getDurationMillis(start)));
  }

  private static <TResult, TThrowable extends Throwable> TResult time(ThrowableComputable<TResult, TThrowable> r,
                                                                      String description) throws TThrowable {
    Ref<TResult> ref = new Ref<>();
    // The result is computed into a Ref through the runnable overload, so both overloads share one
    // timing and logging path.
    time(() -> ref.set(r.compute()), description);
    return ref.get();
  }

  private static void doLog(@NotNull String s) {
    // No newline is added here, so callers end their messages with "\n".
    System.out.print(s);
  }
}
