/*
 * Represents a Node.js interpreter at a local path and finds the npm or yarn package that goes
 * with it. The path is stored in two normalized forms: the system-independent one is used for
 * identity, the system-dependent one for display and for running processes. The package directory
 * is resolved lazily and cached in a volatile field. For an asdf shims node, the cache is dropped
 * whenever the manager's switch counter changes. The global node_modules directory comes from `npm
 * config get prefix`, run once on a pooled thread behind a lock-guarded FutureTask; if that is
 * slow or fails, a prefix is guessed from the interpreter's location.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.DefaultNodePackageRefResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see NodeJsLocalInterpreterType
 */
public class NodeJsLocalInterpreter extends NodeJsInterpreter {

  public static final String NPM_PACKAGE_NAME = "npm";
  /**
   * Matched case-insensitively against the package directory's base name to decide whether the
   * package is yarn rather than npm.
   */
  public static final String YARN_PACKAGE_NAME = "yarn";

  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreter.class);
  /**
   * On Windows npm is launched through a .cmd script, so the PATH lookup in detectNpmPackageDir
   * must search for that file name.
   */
  private static final String NPM_EXECUTABLE_NAME = SystemInfo.isWindows ? "npm.cmd" : "npm";
  static final String WIN_EXE_EXT = ".exe";
  /**
   * Only bounds how long a caller of fetchConfigPrefix blocks; the background task keeps running
   * past this and can finish within TOTAL_WAIT_TIMEOUT_MILLIS.
   */
  private static final int BLOCKING_WAIT_TIMEOUT_MILLIS = 2 * 1000;
  private static final int TOTAL_WAIT_TIMEOUT_MILLIS = 30 * 1000;
  /**
   * Entry script of npm, passed as an argument to the node binary itself rather than launching an
   * npm executable.
   */
  private static final String NPM_CLI_JS_RELATIVE_PATH = "bin"  + File.separator + "npm-cli.js";

  /**
   * Sole key for equals, hashCode and toString, so paths differing only in separators compare
   * equal.
   */
  @NotNull
  private final String myInterpreterSystemIndependentPath;
  @NotNull
  private final String myInterpreterSystemDependentPath;
  @NotNull
  private final File myInterpreter;
  /**
   * Null means not determined yet; an empty string means detection found nothing, so detection is
   * not repeated on later calls.
   */
  @Nullable
  private volatile String myNpmPackageDir;
  /**
   * Set once getNpmPackageDir has run detection, which stops getValidNpmCliJsFilePathOrDetect from
   * detecting a second time.
   */
  private volatile boolean myNpmDetected = false;
  /**
   * Created at most once under myConfigPrefixFutureLock and never reset, so npm runs once per
   * instance and later calls reuse its result.
   */
  @Nullable
  private FutureTask<String> myConfigPrefixFuture;
  @NotNull
  private final Object myConfigPrefixFutureLock = new Object();
  /**
   * Last switch count seen from the manager; a mismatch clears the cached package directory of an
   * asdf shims node.
   */
  private volatile int mySwitchesOutside = -1;

  public NodeJsLocalInterpreter(@NotNull String interpreterPath) {
    myInterpreterSystemIndependentPath = FileUtil.toSystemIndependentName(interpreterPath);
    myInterpreterSystemDependentPath = FileUtil.toSystemDependentName(interpreterPath);
    myInterpreter = new File(interpreterPath);
  }

  /** An interpreter whose npm package dir is given rather than detected. */
  public NodeJsLocalInterpreter(@NotNull String interpreterPath, @Nullable String npmPackageDir) {
    this(interpreterPath);
    // A directory given here is returned by getNpmPackageDir without detection, unless the asdf
    // shims check clears it; null leaves detection on.
    myNpmPackageDir = npmPackageDir;
  }

  @NotNull
  @Override
  public String getReferenceName() {
    // On Windows the suffix is stripped, so "C:/node/node.exe" becomes "C:/node/node"; the
    // endsWith check is case-sensitive, so "NODE.EXE" is kept.
    String name = myInterpreterSystemIndependentPath;

    if (SystemInfo.isWindows && name.endsWith(WIN_EXE_EXT)) {
      name = name.substring(0, name.length() - WIN_EXE_EXT.length());
    }

    return name;
  }

  /**
   * It's local interpreter, /home/<CURRENT USER> -> ~
   */
  @NotNull
  @Override
  public String getPresentableName() {
    String home = FileUtil.toSystemDependentName(SystemProperties.getUserHome());
    if (StringUtil.isEmptyOrSpaces(home)) {
      return myInterpreterSystemDependentPath;
    }
    // Trimming first lets a home of "/home/u/" and "/home/u" behave alike; with home "/home/u",
    // "/home/u/bin/node" becomes "~/bin/node".
    home = StringUtil.trimEnd(home, File.separatorChar);
    String homeWithFileSep = home + File.separatorChar;
    // Requiring the trailing separator stops home "/home/u" from matching "/home/u2/node".
    if (myInterpreterSystemDependentPath.startsWith(homeWithFileSep)) {
      return "~" + myInterpreterSystemDependentPath.substring(home.length());
    }
    return myInterpreterSystemDependentPath;
  }

  @Override
  public @Nullable Ref<SemVer> getCachedVersion() {
    // Version caching and fetching live in the manager singleton, keyed by this interpreter.
    return NodeJsLocalInterpreterManager.getInstance().getCachedVersion(this);
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    NodeJsLocalInterpreterManager.getInstance().fetchVersion(this, consumer);
  }

  @Nullable
  @Override
  public String validate(@Nullable Project project) {
    // Validity is only that the path is an existing file the process may execute; the project
    // argument is not consulted.
    if (isValid()) {
      return null;
    }
    else {
      return "Please specify Node.js interpreter correctly";
    }
  }

  @NotNull
  public String getInterpreterSystemDependentPath() {
    return myInterpreterSystemDependentPath;
  }

  @NotNull
  public String getInterpreterSystemIndependentPath() {
    return myInterpreterSystemIndependentPath;
  }

  public boolean isValid() {
    return myInterpreter.isFile() && myInterpreter.canExecute();
  }

  @NotNull
  @Override
  public NodeJsLocalInterpreterType getType() {
    return NodeJsLocalInterpreterType.getInstance();
  }

  @Override
  public boolean deepEquals(final @Nullable NodeJsInterpreter other) {
    // equals returns false for null or a different class, so the cast runs only when other is a
    // NodeJsLocalInterpreter.
    return equals(other) && ComparatorUtil.equalsNullable(myNpmPackageDir, ((NodeJsLocalInterpreter)other).myNpmPackageDir);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final NodeJsLocalInterpreter that = (NodeJsLocalInterpreter)o;

    // Only the path counts, so two instances with different npm directories are equal but not
    // deepEquals.
    if (!myInterpreterSystemIndependentPath.equals(that.myInterpreterSystemIndependentPath)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myInterpreterSystemIndependentPath.hashCode();
  }

  @Override
  public String toString() {
    return myInterpreterSystemIndependentPath;
  }

  @NotNull
  public String getNpmPackageDir() {
    // For a shims node the real interpreter can change, so the cached directory may be stale.
    if (NodeAsdfUtil.isShimsNode(this)) {
      // drop the cached dir whenever the manager reports a version switch outside
      int switchesOutside = NodeJsLocalInterpreterManager.getInstance().getSwitchesOutside();
      if (mySwitchesOutside != switchesOutside) {
        mySwitchesOutside = switchesOutside;
        myNpmPackageDir = null;
      }
      if (myNpmPackageDir == null) {
        // Reuses the package directory of the concrete node behind the shim; if none resolves, the
        // code falls through to detection based on the shim's own path.
        NodeJsLocalInterpreter node = NodeAsdfUtil.resolveShimsNode(this);
        if (node != null) {
          myNpmPackageDir = node.getNpmPackageDir();
        }
      }
    }
    // The volatile field is read once into a local, so the null check and the returned value see
    // the same value.
    String npmPackageDir = myNpmPackageDir;
    if (npmPackageDir != null) {
      return npmPackageDir;
    }

    File detectedNpmPackageDir = detectNpmPackageDir();
    // A failed detection is stored as "" so callers get an empty string instead of null, and later
    // calls return it without detecting again.
    npmPackageDir = detectedNpmPackageDir != null ? detectedNpmPackageDir.getAbsolutePath() : "";
    myNpmPackageDir = npmPackageDir;
    myNpmDetected = true;

    return npmPackageDir;
  }

  @Nullable
  private File detectNpmPackageDir() {
    // Heuristics run in a fixed order (bin-dir layout, nodist, snap, Cellar) and the first
    // existing directory wins; the PATH lookup below runs only when none match.
    if (myInterpreter.isFile()) {
      File parentFile = myInterpreter.getParentFile();
      if (parentFile != null) {
        File dir = guessNpmPackageDirByNpmBinDir(parentFile);
        if (dir != null) {
          return dir;
        }
        dir = guessNpmPackageDirForNodist();
        if (dir != null) {
          return dir;
        }
        dir = guessNpmPackageDirForSnap();
        if (dir != null) {
          return dir;
        }
        // Homebrew installs under a Cellar directory keep npm in libexec/npm next to the bin
        // directory of the node binary.
        if (myInterpreterSystemIndependentPath.contains("/Cellar/")) {
          dir = new File(parentFile.getParentFile(), "libexec/npm");
          if (dir.isDirectory()) {
            return dir;
          }
        }
      }
    }

    // This fallback ignores the interpreter's location: it finds npm on PATH and resolves the
    // package that contains it.
    final File npmFile = PathEnvironmentVariableUtil.findInPath(NPM_EXECUTABLE_NAME, null);
    return npmFile != null ? DefaultNodePackageRefResolver.findPackageDir(npmFile) : null;
  }

  @Nullable
  private File guessNpmPackageDirForSnap() {
    // Applies only when the path is exactly "/snap/bin/node".
    if (isSnapInstallation()) {
      File dir = new File("/snap/node/current/lib/node_modules/npm");
      if (dir.isDirectory()) {
        return dir;
      }
    }
    return null;
  }

  public boolean isSnapInstallation() {
    return myInterpreterSystemIndependentPath.equals("/snap/bin/node");
  }

  @Nullable
  private File guessNpmPackageDirForNodist() {
    String prefix = getWinNodistPrefixSystemIndependent();
    // With NODIST_PREFIX "C:\nodist" the prefix is "C:/nodist/", so "C:/nodist/bin/node.exe"
    // matches and "C:/nodist/npm" is checked.
    if (prefix != null && myInterpreterSystemIndependentPath.startsWith(prefix)) {
      File dir = new File(prefix, "npm");
      if (dir.isDirectory()) {
        return dir;
      }
    }
    return null;
  }

  @Nullable
  private static String getWinNodistPrefixSystemIndependent() {
    if (SystemInfo.isWindows) {
      String value = EnvironmentUtil.getValue("NODIST_PREFIX");
      if (StringUtil.isNotEmpty(value)) {
        value = FileUtil.toSystemIndependentName(value);
        // The trailing slash keeps prefix "C:/nodist" from matching paths under "C:/nodist2".
        return value.endsWith("/") ? value : value + "/";
      }
    }
    return null;
  }

  /**
   * True for a nodist wrapper in its bin directory or an asdf shims node.
   */
  public boolean isWrapperSwitchingVersionsInside() {
    String prefix = getWinNodistPrefixSystemIndependent();
    if (prefix != null && myInterpreterSystemIndependentPath.startsWith(prefix)) {
      String parentPath = PathUtil.getParentPath(myInterpreterSystemIndependentPath);
      // Only a direct child of prefix + "bin" counts: "C:/nodist/bin/node.exe" is true, while
      // "C:/nodist/v/node.exe" is false.
      return parentPath.equals(prefix + "bin");
    }
    else if (NodeAsdfUtil.isShimsNode(this)) {
      return true;
    }
    return false;
  }

  @Nullable
  public VirtualFile getGlobalNodeModulesVirtualDir() {
    // Returns null when npm has not answered within the blocking timeout, failed, or was
    // interrupted; the guess then takes over.
    String configPrefix = fetchConfigPrefix();
    if (StringUtil.isEmpty(configPrefix) || !new File(configPrefix).isDirectory()) {
      configPrefix = guessConfigPrefix();
      LOG.info("Guessed config prefix for " + myInterpreterSystemDependentPath + ": " + configPrefix);
    }
    if (StringUtil.isEmpty(configPrefix)) {
      return null;
    }
    File globalNodeModulesDir;
    // Windows keeps global packages directly in prefix/node_modules; other systems use
    // prefix/lib/node_modules.
    if (SystemInfo.isWindows) {
      globalNodeModulesDir = new File(configPrefix, "node_modules");
    }
    else {
      globalNodeModulesDir = new File(configPrefix, "lib/node_modules");
    }
    if (!globalNodeModulesDir.isDirectory()) {
      return null;
    }
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    VirtualFile vf = fileSystem.findFileByIoFile(globalNodeModulesDir);
    // If the VFS has not seen the directory yet, a refresh is scheduled in a write action; this
    // call still returns null, and a later call can find it.
    if (vf == null) {
      TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> WriteAction.run(() -> {
        VirtualFile refreshedVf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(globalNodeModulesDir);
        LOG.info("Npm config prefix (" + globalNodeModulesDir + ") refresh: " +
                 (refreshedVf != null ? "success" : "not found"));
      }));
    }
    return vf;
  }

  @Nullable
  private String guessConfigPrefix() {
    File interpreterDir = myInterpreter.getParentFile();
    if (interpreterDir == null) {
      return null;
    }
    // When the bundled npm has no npmrc or a non-empty one, %APPDATA%\npm is preferred if it
    // exists and is absolute.
    if (SystemInfo.isWindows && !isEmptyNpmRc(interpreterDir)) {
      String appData = StringUtil.notNullize(EnvironmentUtil.getValue("APPDATA")).trim();
      //noinspection ConstantConditions
      if (!appData.isEmpty()) {
        File dir = new File(appData, "npm");
        if (dir.isAbsolute() && dir.isDirectory()) {
          return dir.getAbsolutePath();
        }
      }
    }
    // Windows uses the interpreter's own directory; elsewhere its parent is used, so
    // "/usr/local/bin/node" gives "/usr/local".
    if (SystemInfo.isWindows) {
      return interpreterDir.getAbsolutePath();
    }
    else {
      File parentDir = interpreterDir.getParentFile();
      return parentDir != null ? parentDir.getAbsolutePath() : null;
    }
  }

  private static boolean isEmptyNpmRc(@NotNull final File interpreterDir) {
    File npmRc = new File(interpreterDir, "node_modules" + File.separator + NPM_PACKAGE_NAME + File.separator + "npmrc");
    // A missing npmrc counts as not empty; only an existing zero-length file returns true.
    return npmRc.isFile() && npmRc.length() == 0;
  }

  @Nullable
  private String fetchConfigPrefix() {
    FutureTask<String> future;
    // The lock ensures concurrent callers share one future, so npm is started only once.
    synchronized (myConfigPrefixFutureLock) {
      future = myConfigPrefixFuture;
      if (future == null) {
        // Failures are logged and turned into a null result, so future.get normally yields null
        // instead of throwing ExecutionException.
        future = new FutureTask<>(() -> {
          try {
            return doFetchConfigPrefix();
          }
          catch (Exception e) {
            LOG.warn("Failed to run 'npm config get prefix'", e);
            return null;
          }
        });
        ApplicationManager.getApplication().executeOnPooledThread(future);
        myConfigPrefixFuture = future;
      }
    }
    try {
      // wait only briefly; the background task keeps running and its result is reused next time
      return future.get(BLOCKING_WAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      LOG.warn("Interrupted npm global package dir calculation", e);
    }
    catch (ExecutionException e) {
      // NOP
    }
    catch (TimeoutException e) {
      LOG.warn("Npm global package dir hasn't been calculated in " + BLOCKING_WAIT_TIMEOUT_MILLIS + " ms, making a guess");
    }
    return null;
  }

  @NotNull
  private String doFetchConfigPrefix() throws com.intellij.execution.ExecutionException {
    // Validating first makes a missing or non-executable node fail before any process is started.
    String error = validate(null);
    if (error != null) {
      throw new com.intellij.execution.ExecutionException(error);
    }
    final long startTime = System.nanoTime();
    // May point to yarn.js when the package looks like yarn, in which case that script receives
    // the config arguments.
    final String npmCliJsPath = getValidNpmCliJsFilePathOrDetect();
    final GeneralCommandLine commandLine = new GeneralCommandLine(myInterpreterSystemDependentPath,
                                                                  npmCliJsPath,
                                                                  "config",
                                                                  "get",
                                                                  "prefix");
    commandLine.setCharset(StandardCharsets.UTF_8);
    // Inherits the console environment, so npm sees the same variables a shell would give it.
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // A timeout is turned into an ExecutionException just below, which the future's wrapper logs
    // and turns into null.
    ProcessOutput processOutput = processHandler.runProcess(TOTAL_WAIT_TIMEOUT_MILLIS, true);
    if (processOutput.isTimeout()) {
      throw new com.intellij.execution.ExecutionException(
        "'" + commandLine.getCommandLineString() + "' command run is timed out (>" + TOTAL_WAIT_TIMEOUT_MILLIS + " ms)");
    }
    String stdout = processOutput.getStdout().trim();
    LOG.info(commandLine.getCommandLineString() + "=" + stdout + " (" + TimeoutUtil.getDurationMillis(startTime) + " ms)");
    // Output is trimmed and a leading "~" is expanded; the exit code is not checked, so any stdout
    // is taken as the prefix.
    return FileUtil.expandUserHome(stdout);
  }

  @NotNull
  private String getValidNpmCliJsFilePathOrDetect() throws com.intellij.execution.ExecutionException {
    try {
      return getValidNpmCliJsFilePath();
    }
    catch (com.intellij.execution.ExecutionException ee) {
      // Retries only when getNpmPackageDir has not detected yet, e.g. a constructor-supplied
      // directory that is invalid; only npm-cli.js is looked for here. Otherwise the original
      // error is rethrown.
      if (!myNpmDetected) {
        File dir = detectNpmPackageDir();
        if (dir != null) {
          File file = new File(dir, NPM_CLI_JS_RELATIVE_PATH);
          if (file.isFile()) {
            return file.getAbsolutePath();
          }
        }
      }
      throw ee;
    }
  }

  @Nullable
  private static File guessNpmPackageDirByNpmBinDir(@Nullable File npmBinDir) {
    if (npmBinDir == null) {
      return null;
    }
    File res = null;
    // Windows keeps npm in <bindir>\node_modules\npm; elsewhere it is
    // <bindir>/../lib/node_modules/npm, e.g. "/usr/local/bin" gives
    // "/usr/local/lib/node_modules/npm".
    if (SystemInfo.isWindows) {
      res = new File(npmBinDir, "node_modules\\npm");
    }
    else {
      File parentFile = npmBinDir.getParentFile();
      if (parentFile != null) {
        res = new File(parentFile, "lib/node_modules/npm");
      }
    }
    return res != null && res.isDirectory() ? res : null;
  }

  public boolean isYarnAlikePackage() {
    final String npmPackageDir = getNpmPackageDir();
    // Yarn if the base name contains "yarn" in any case, e.g. ".../Yarn"; or if the base name is
    // "libexec" and the full path contains lowercase "yarn", e.g. "/opt/Cellar/yarn/x/libexec".
    String basename = PathUtil.getFileName(npmPackageDir);
    if (StringUtil.containsIgnoreCase(basename, YARN_PACKAGE_NAME)) {
      return true;
    }
    else if ("libexec".equals(basename) && npmPackageDir.contains(YARN_PACKAGE_NAME)) {
      return true;
    }
    return false;
  }

  @NotNull
  public String getValidNpmCliJsFilePath() throws com.intellij.execution.ExecutionException {
    final String npmPackageDirPath = getNpmPackageDir();

    // Empty means detection found nothing or an empty directory was supplied.
    if (StringUtil.isEmpty(npmPackageDirPath)) {
      return invalidNpmPackage("Please specify npm or yarn package");
    }

    File npmPackageDir = new File(npmPackageDirPath);
    // Relative paths are rejected even if they resolve against the working directory.
    if (!npmPackageDir.isAbsolute() || !npmPackageDir.isDirectory()) {
      return invalidNpmPackage("Please correct path to npm or yarn package: no such directory \"" + npmPackageDirPath + "\"");
    }

    // Yarn's entry script is bin/yarn.js; npm's is bin/npm-cli.js.
    if (isYarnAlikePackage()) {
      return findValidFile(npmPackageDir, "bin" + File.separator + "yarn.js");
    }
    return findValidFile(npmPackageDir, NPM_CLI_JS_RELATIVE_PATH);
  }

  @NotNull
  private static String findValidFile(@NotNull File packageDir, @NotNull String relativePath)
    throws com.intellij.execution.ExecutionException {
    File mainJsFile = new File(packageDir, relativePath);
    if (!mainJsFile.isFile()) {
      return invalidNpmPackage("Please specify npm or yarn package: cannot find \"" + relativePath + "\" inside \"" +
                               packageDir + "\" directory");
    }
    return mainJsFile.getAbsolutePath();
  }

  /**
   * Always throws; the String return type lets callers write `return invalidNpmPackage(...)`.
   */
  private static String invalidNpmPackage(@NotNull String errorMessage) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException(errorMessage);
  }

  public boolean isElectron() {
    // Recognized only by case-sensitive path suffixes: the macOS app binary, or a launcher named
    // electron or electron.cmd.
    return myInterpreterSystemIndependentPath.endsWith("/Contents/MacOS/Electron")
           || myInterpreterSystemIndependentPath.endsWith("/electron")
           || myInterpreterSystemIndependentPath.endsWith("/electron.cmd");
  }

  public static @Nullable NodeJsLocalInterpreter tryCast(@Nullable NodeJsInterpreter interpreter) {
    return ObjectUtils.tryCast(interpreter, NodeJsLocalInterpreter.class);
  }

  @NotNull
  public static NodeJsLocalInterpreter cast(@Nullable NodeJsInterpreter interpreter)
    throws com.intellij.execution.ExecutionException {
    // Null and non-local interpreters get distinct messages, so the user can tell a missing choice
    // from a remote one.
    if (interpreter == null) {
      throw new com.intellij.execution.ExecutionException("Please specify Node.js interpreter");
    }
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) {
      throw new com.intellij.execution.ExecutionException("Please specify local Node.js interpreter");
    }
    return localInterpreter;
  }

  @NotNull
  public static NodeJsLocalInterpreter castAndValidate(@Nullable NodeJsInterpreter interpreter)
    throws com.intellij.execution.ExecutionException {
    NodeJsLocalInterpreter localInterpreter = cast(interpreter);
    // Uses the same check as validate: the file exists and is executable.
    if (localInterpreter.isValid()) {
      return localInterpreter;
    }
    throw new com.intellij.execution.ExecutionException("Please specify Node.js interpreter correctly");
  }

  public static @Nullable String getErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) {
      return "Please specify local Node.js interpreter";
    }
    // The project is passed as null because local validation does not use it.
    return localInterpreter.validate(null);
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    String errorMessage = getErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }

  @Override
  public @NotNull com.intellij.javascript.nodejs.interpreter.NodeInterpreterTargetRunSetup createTargetRunSetup(@NotNull com.intellij.openapi.project.Project project,
                                                                                                               @NotNull com.intellij.javascript.nodejs.execution.NodeTargetRun.Options options) {
    // Run setup for this local interpreter is built from the given options.
    return new NodeLocalInterpreterTargetRunSetup(this, options);
  }
}
