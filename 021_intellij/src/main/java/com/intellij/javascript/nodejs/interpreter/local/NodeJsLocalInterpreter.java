/*
 * Represents a Node.js interpreter given by a local executable path and finds the npm or yarn
 * package that goes with it. The package directory is either supplied or detected lazily from the
 * interpreter's bin directory, a NODIST_PREFIX install, a path containing /Cellar/, or npm on
 * PATH, and from it bin/npm-cli.js or bin/yarn.js is resolved and checked. The global node_modules
 * directory comes from running "npm config get prefix" through this interpreter once on a pooled
 * thread; the future is cached, each caller waits at most two seconds, and NodeSettings is the
 * fallback. Identity is the system-independent interpreter path alone, while deepEquals also
 * compares the npm directory. Version lookup is delegated to NodeJsLocalInterpreterManager.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreter extends NodeJsInterpreter {

  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreter.class);
  public static final String YARN_PACKAGE_NAME = "yarn";
  /**
   * On Windows npm is installed as a .cmd shim, so the PATH lookup in detectNpmPackageDir must
   * search for that name.
   */
  private static final String NPM_EXECUTABLE_NAME = SystemInfo.isWindows ? "npm.cmd" : "npm";
  static final String WIN_EXE_EXT = ".exe";
  /**
   * Only bounds how long one caller of fetchConfigPrefix blocks; the npm process itself may run up
   * to TOTAL_WAIT_TIMEOUT_MILLIS, and later callers reuse the same future.
   */
  private static final int BLOCKING_WAIT_TIMEOUT_MILLIS = 2000;
  private static final int TOTAL_WAIT_TIMEOUT_MILLIS = 30000;

  private static final String NPM_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "npm-cli.js";

  private final String myInterpreterSystemIndependentPath;
  private final String myInterpreterSystemDependentPath;
  private final File myInterpreter;
  /**
   * Null means not yet known, an empty string means detection ran and found nothing; volatile
   * because getNpmPackageDir may run on several threads without a lock.
   */
  private volatile String myNpmPackageDir;
  /**
   * Set once the directory came from detection, so getValidNpmCliJsFilePathOrDetect does not run
   * the same detection again; cleared when a directory is set explicitly.
   */
  private volatile boolean myNpmDetected = false;
  private volatile NodeSettings mySettings;
  /**
   * Guarded by myConfigPrefixFutureLock; reset to null by setNpmPackageDir so the next fetch runs
   * npm again with the new package.
   */
  private FutureTask<String> myConfigPrefixFuture;
  private final Object myConfigPrefixFutureLock = new Object();

  public NodeJsLocalInterpreter(@NotNull String interpreterPath, @Nullable String npmPackageDir) {
    myInterpreterSystemIndependentPath = FileUtil.toSystemIndependentName(interpreterPath);
    myInterpreterSystemDependentPath = FileUtil.toSystemDependentName(interpreterPath);
    myInterpreter = new File(interpreterPath);
    // A null or blank directory leaves the field null, so the first getNpmPackageDir call runs
    // detection.
    if (!StringUtil.isEmptyOrSpaces(npmPackageDir)) {
      myNpmPackageDir = FileUtil.toSystemDependentName(npmPackageDir);
    }
  }

  @Override
  @NotNull
  public String getReferenceName() {
    // On Windows the .exe suffix is dropped, e.g. C:/node/node.exe becomes C:/node/node; other
    // systems return the path unchanged.
    String path = myInterpreterSystemIndependentPath;
    if (SystemInfo.isWindows && path.endsWith(WIN_EXE_EXT)) {
      path = path.substring(0, path.length() - WIN_EXE_EXT.length());
    }
    return path;
  }

  @Override
  @NotNull
  public String getPresentableName() {
    String userHome = FileUtil.toSystemDependentName(SystemProperties.getUserHome());
    if (StringUtil.isEmptyOrSpaces(userHome)) {
      return myInterpreterSystemDependentPath;
    }
    // The trailing separator is trimmed so a home of /home/u/ works, then re-added so
    // /home/user2/node does not match /home/u; /home/u/bin/node becomes ~/bin/node.
    userHome = StringUtil.trimEnd(userHome, File.separatorChar);
    final String userHomeWithSeparator = userHome + File.separatorChar;
    if (myInterpreterSystemDependentPath.startsWith(userHomeWithSeparator)) {
      return "~" + myInterpreterSystemDependentPath.substring(userHome.length());
    }
    return myInterpreterSystemDependentPath;
  }

  @Nullable
  @Override
  public Ref<SemVer> getCachedVersion() {
    return NodeJsLocalInterpreterManager.getInstance().getCachedVersion(this);
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<SemVer> consumer) {
    NodeJsLocalInterpreterManager.getInstance().fetchVersion(this, consumer);
  }

  @Nullable
  @Override
  public String validate(@Nullable Project project) {
    // Only the interpreter file is checked here; a missing npm package is reported later by
    // getValidNpmCliJsFilePath.
    return isValid() ? null : "Please specify Node.js interpreter correctly";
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
  public boolean deepEquals(@Nullable NodeJsInterpreter interpreter) {
    // equals returns false unless the argument has exactly this class, so the cast only runs on a
    // NodeJsLocalInterpreter; a null directory (not yet detected) and an empty one (detected
    // nothing) compare as different.
    return equals(interpreter) &&
           ComparatorUtil.equalsNullable(myNpmPackageDir, ((NodeJsLocalInterpreter)interpreter).myNpmPackageDir);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    final NodeJsLocalInterpreter that = (NodeJsLocalInterpreter)object;
    return myInterpreterSystemIndependentPath.equals(that.myInterpreterSystemIndependentPath);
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
    // The volatile field is read once into a local; an empty string counts as known, so a failed
    // detection is not repeated until setNpmPackageDir. Two threads may detect at the same time,
    // and the last write wins.
    String npmPackageDir = myNpmPackageDir;
    if (npmPackageDir != null) return npmPackageDir;
    File detected = detectNpmPackageDir();
    npmPackageDir = detected != null ? detected.getAbsolutePath() : "";
    myNpmPackageDir = npmPackageDir;
    myNpmDetected = true;
    return npmPackageDir;
  }

  public void setNpmPackageDir(@NotNull String npmPackageDir) {
    // Unlike the constructor, the value is stored without converting separators; the cached prefix
    // future is dropped because the npm-cli.js used to compute it may change.
    myNpmPackageDir = npmPackageDir;
    myNpmDetected = false;
    synchronized (myConfigPrefixFutureLock) {
      myConfigPrefixFuture = null;
    }
  }

  @NotNull
  public String getNpmPackageDirNoDetection() {
    // Never triggers detection; an unknown directory is returned as an empty string.
    return StringUtil.notNullize(myNpmPackageDir);
  }

  @Nullable
  private File detectNpmPackageDir() {
    // Checks run in order and the first existing directory wins: the npm layout next to the
    // interpreter, NODIST_PREFIX, libexec/npm for /Cellar/ paths, then npm found on PATH.
    if (myInterpreter.isFile()) {
      File binDir = myInterpreter.getParentFile();
      if (binDir != null) {
        File npmPackageDir = guessNpmPackageDirByNpmBinDir(binDir);
        if (npmPackageDir != null) return npmPackageDir;
        npmPackageDir = guessNpmPackageDirForNodist(binDir);
        if (npmPackageDir != null) return npmPackageDir;
        if (myInterpreterSystemIndependentPath.contains("/Cellar/")) {
          npmPackageDir = new File(binDir, "libexec/npm");
          if (npmPackageDir.isDirectory()) return npmPackageDir;
        }
      }
    }
    // PATH fallback example: /usr/local/bin/npm leads to /usr/local/lib/node_modules/npm.
    File npmExecutable = PathEnvironmentVariableUtil.findInPath(NPM_EXECUTABLE_NAME, null);
    if (npmExecutable != null) {
      return guessNpmPackageDirByNpmBinDir(npmExecutable.getParentFile());
    }
    return null;
  }

  @Nullable
  private File guessNpmPackageDirForNodist(@NotNull File binDir) {
    // Windows only. With the prefix normalised to end in a slash and C:/nodist containing the
    // interpreter at C:/nodist/v/x/node.exe, the bin dir is C:\nodist\v\x, two levels up is
    // C:\nodist, and an executable C:\nodist\bin\npm.cmd leads to C:\nodist\bin\node_modules\npm.
    if (SystemInfo.isWindows) {
      String nodistPrefix = EnvironmentUtil.getValue("NODIST_PREFIX");
      if (nodistPrefix != null) {
        nodistPrefix = FileUtil.toSystemIndependentName(nodistPrefix);
        nodistPrefix = StringUtil.trimEnd(nodistPrefix, "/") + "/";
        if (myInterpreterSystemIndependentPath.startsWith(nodistPrefix)) {
          File parentDir1 = binDir.getParentFile();
          File parentDir2 = parentDir1 != null ? parentDir1.getParentFile() : null;
          if (parentDir2 != null) {
            File nodistNpmFile = new File(parentDir2, "bin\\npm.cmd");
            if (nodistNpmFile.isFile() && nodistNpmFile.canExecute()) {
              return guessNpmPackageDirByNpmBinDir(nodistNpmFile.getParentFile());
            }
          }
        }
      }
    }
    return null;
  }

  @Nullable
  public VirtualFile getGlobalNodeModulesVirtualDir() {
    // Windows prefixes hold node_modules directly, other systems keep it under lib/node_modules.
    // When the directory exists but is not yet in the virtual file system, this call returns null
    // without the NodeSettings fallback and schedules a refresh in a write action, so a later call
    // can find it.
    String configPrefix = fetchConfigPrefix();
    if (StringUtil.isNotEmpty(configPrefix)) {
      File globalNodeModulesDir;
      if (SystemInfo.isWindows) {
        globalNodeModulesDir = new File(configPrefix, "node_modules");
      }
      else {
        globalNodeModulesDir = new File(configPrefix, "lib/node_modules");
      }
      if (globalNodeModulesDir.isDirectory()) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(globalNodeModulesDir);
        if (file == null) {
          TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
            WriteAction.run(() -> {
              VirtualFile result = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(globalNodeModulesDir);
              LOG.info("Npm config prefix (" + globalNodeModulesDir + ") refresh: " + (result != null ? "success" : "not found"));
            });
          });
        }
        return file;
      }
    }

    // Used when the prefix is unavailable or its node_modules directory is missing; the
    // NodeSettings instance is created once and reused.
    NodeSettings settings = mySettings;
    if (settings == null) {
      settings = new NodeSettings(myInterpreterSystemDependentPath);
      mySettings = settings;
    }
    return settings.getGlobalNodeModulesVirtualDir();
  }

  @Nullable
  private String fetchConfigPrefix() {
    // The first caller creates and starts the task and all later callers share it, including a
    // null result from a failed run, which stays cached until setNpmPackageDir. Failures inside
    // doFetchConfigPrefix are logged in the task and yield null.
    FutureTask<String> future;
    synchronized (myConfigPrefixFutureLock) {
      future = myConfigPrefixFuture;
      if (future == null) {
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
      // On timeout this caller gets null while the task keeps running; a later call returns the
      // finished value at once.
      return future.get(BLOCKING_WAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      LOG.warn("Interrupted npm global package dir calculation", e);
    }
    catch (java.util.concurrent.ExecutionException ignored) {
    }
    catch (TimeoutException e) {
      LOG.warn("Npm global package dir hasn't been calculated in " + BLOCKING_WAIT_TIMEOUT_MILLIS + " ms, making a guess");
    }
    return null;
  }

  @NotNull
  private String doFetchConfigPrefix() throws ExecutionException {
    // Fails before starting any process when the interpreter file is missing or not executable.
    String errorMessage = validate(null);
    if (errorMessage != null) {
      throw new ExecutionException(errorMessage);
    }
    long startNano = System.nanoTime();
    String npmCliJsFilePath = getValidNpmCliJsFilePathOrDetect();
    // npm-cli.js is run with this interpreter rather than through the npm shim, e.g. /usr/bin/node
    // /usr/lib/node_modules/npm/bin/npm-cli.js config get prefix.
    GeneralCommandLine commandLine = new GeneralCommandLine(myInterpreterSystemDependentPath, npmCliJsFilePath, "config", "get", "prefix");
    commandLine.setCharset(StandardCharsets.UTF_8);
    // Makes the child get the console environment instead of the bare IDE process environment.
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // The process is killed once TOTAL_WAIT_TIMEOUT_MILLIS passes, and the timeout is reported as
    // an error rather than reading partial output.
    final ProcessOutput output = processHandler.runProcess(TOTAL_WAIT_TIMEOUT_MILLIS, true);
    if (output.isTimeout()) {
      throw new ExecutionException("'" + commandLine.getCommandLineString() + "' command run is timed out (>" + TOTAL_WAIT_TIMEOUT_MILLIS + " ms)");
    }
    String dirName = output.getStdout().trim();
    LOG.info(commandLine.getCommandLineString() + "=" + dirName + " (" + TimeoutUtil.getDurationMillis(startNano) + " ms)");
    // A leading tilde in npm's answer, such as ~/.npm-global, is expanded to the user home.
    return FileUtil.expandUserHome(dirName);
  }

  @NotNull
  private String getValidNpmCliJsFilePathOrDetect() throws ExecutionException {
    try {
      return getValidNpmCliJsFilePath();
    } catch (ExecutionException e) {
      // Detection is retried only when the stored directory did not come from detection; only
      // bin/npm-cli.js is tried, and if nothing is found the original error is rethrown.
      if (!myNpmDetected) {
        File npmPackageDir = detectNpmPackageDir();
        if (npmPackageDir != null) {
          File npmCliJsFile = new File(npmPackageDir, NPM_CLI_JS_RELATIVE_PATH);
          if (npmCliJsFile.isFile()) {
            return npmCliJsFile.getAbsolutePath();
          }
        }
      }
      throw e;
    }
  }

  @Nullable
  private static File guessNpmPackageDirByNpmBinDir(@Nullable File npmBinDir) {
    if (npmBinDir == null) return null;
    File npmPackageDir = null;
    if (SystemInfo.isWindows) {
      npmPackageDir = new File(npmBinDir, "node_modules\\npm");
    }
    else {
      File parent = npmBinDir.getParentFile();
      if (parent != null) {
        npmPackageDir = new File(parent, "lib/node_modules/npm");
      }
    }
    return npmPackageDir != null && npmPackageDir.isDirectory() ? npmPackageDir : null;
  }

  @NotNull
  public String getValidNpmCliJsFilePath() throws ExecutionException {
    return getValidNpmCliJsFilePath(null);
  }

  public boolean isYarnAlikePackage() {
    // May trigger detection through getNpmPackageDir; a directory name containing yarn (or Yarn on
    // Windows) selects bin/yarn.js.
    String fileName = PathUtil.getFileName(getNpmPackageDir());
    return fileName.contains(YARN_PACKAGE_NAME) || SystemInfo.isWindows && fileName.contains("Yarn");
  }

  @NotNull
  public String getValidNpmCliJsFilePath(@Nullable Project project) throws ExecutionException {
    String npmPackageDirPath = getNpmPackageDir();
    if (StringUtil.isEmpty(npmPackageDirPath)) {
      return invalidNpmPackage(project, "Please specify npm or yarn package");
    }
    File npmPackageDir = new File(npmPackageDirPath);
    // Relative paths are rejected even when they exist relative to the working directory.
    if (!npmPackageDir.isAbsolute() || !npmPackageDir.isDirectory()) {
      return invalidNpmPackage(project, "Please correct path to npm or yarn package: no such directory \"" + npmPackageDirPath + "\"");
    }
    if (isYarnAlikePackage()) {
      return findValidFile(npmPackageDir, "bin" + File.separator + "yarn.js", project);
    }
    else {
      return findValidFile(npmPackageDir, NPM_CLI_JS_RELATIVE_PATH, project);
    }
  }

  @NotNull
  private String findValidFile(@NotNull File packageDir, @NotNull String relativePath, @Nullable Project project) throws ExecutionException {
    File mainJsFile = new File(packageDir, relativePath);
    if (!mainJsFile.isFile()) {
      return invalidNpmPackage(project, "Please specify npm or yarn package: cannot find \"" + relativePath + "\" inside \"" + packageDir + "\" directory");
    }
    return mainJsFile.getAbsolutePath();
  }

  private String invalidNpmPackage(@Nullable Project project, @NotNull String text) throws ExecutionException {
    // The recursion stops because the retry passes a null project, which takes the throwing
    // branch.
    if (project != null) {
      NodeJsLocalInterpreterDialog.edit(project, this);
      return getValidNpmCliJsFilePath(null);
    }
    throw new ExecutionException(text);
  }

  public boolean isElectron() {
    // Matched by path suffix only: a macOS Electron app bundle binary, or an electron or
    // electron.cmd launcher.
    return myInterpreterSystemIndependentPath.endsWith("/Contents/MacOS/Electron") ||
           myInterpreterSystemIndependentPath.endsWith("/electron") ||
           myInterpreterSystemIndependentPath.endsWith("/electron.cmd");
  }

  @Nullable
  public static NodeJsLocalInterpreter tryCast(@Nullable NodeJsInterpreter interpreter) {
    return ObjectUtils.tryCast(interpreter, NodeJsLocalInterpreter.class);
  }

  @NotNull
  public static NodeJsLocalInterpreter cast(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    if (interpreter == null) {
      throw new ExecutionException("Please specify Node.js interpreter");
    }
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) {
      throw new ExecutionException("Please specify local Node.js interpreter");
    }
    return localInterpreter;
  }

  @NotNull
  public static NodeJsLocalInterpreter castAndValidate(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    NodeJsLocalInterpreter localInterpreter = cast(interpreter);
    // Uses the same message as validate for a missing or non-executable interpreter file.
    if (!localInterpreter.isValid()) {
      throw new ExecutionException("Please specify Node.js interpreter correctly");
    }
    return localInterpreter;
  }

  @Nullable
  public static String getErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) return "Please specify local Node.js interpreter";
    return localInterpreter.validate(null);
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    String errorMessage = getErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }
}
