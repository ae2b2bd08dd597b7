/*
 * Represents a Node.js interpreter on the local machine, identified by its executable path, which
 * is kept in both a system-independent and a system-dependent form. equals, hashCode and toString
 * use the system-independent form, while display names are built from the system-dependent one.
 * Version queries are delegated to the NodeJsLocalInterpreterManager singleton. The npm package
 * directory comes either from the constructor or is detected lazily by probing directory layouts
 * around the executable and then PATH, and the result is kept in a volatile field. Static helpers
 * check a generic interpreter in three steps (present, local, valid), reporting a failure as an
 * ExecutionException, a message string or a RuntimeConfigurationError that all share the same
 * three messages.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SystemProperties;
import com.intellij.util.text.SemVer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreter extends NodeJsInterpreter {
  /**
   * File name that detectNpmPackageDir searches for on PATH; Windows uses the .cmd launcher name.
   */
  private static final String NPM_EXECUTABLE_NAME = SystemInfo.isWindows ? "npm.cmd" : "npm";
  static final String WIN_EXE_EXT = ".exe";

  private final String myInterpreterSystemIndependentPath;
  private final String myInterpreterSystemDependentPath;
  private final File myInterpreter;

  /**
   * Null until it is supplied or detected. After detection it holds a non-null string, possibly
   * empty, so a failed detection is not repeated. Concurrent first calls may each run detection,
   * and the last write wins.
   */
  private volatile String myNpmPackageDir;

  public NodeJsLocalInterpreter(@NotNull String interpreterPath, @Nullable String npmPackageDir) {
    myInterpreterSystemIndependentPath = FileUtil.toSystemIndependentName(interpreterPath);
    myInterpreterSystemDependentPath = FileUtil.toSystemDependentName(interpreterPath);
    myInterpreter = new File(interpreterPath);
    // A blank value leaves the field null, so the directory is detected on first use.
    if (!StringUtil.isEmptyOrSpaces(npmPackageDir)) {
      myNpmPackageDir = FileUtil.toSystemDependentName(npmPackageDir);
    }
  }

  @NotNull
  @Override
  public String getReferenceName() {
    String path = myInterpreterSystemDependentPath;
    // For example, on Windows "C:\node\node.exe" becomes "C:\node\node"; the suffix match is
    // case-sensitive, so a path ending in ".EXE" is kept whole.
    if (SystemInfo.isWindows && path.endsWith(WIN_EXE_EXT)) {
      path = path.substring(0, path.length() - WIN_EXE_EXT.length());
    }
    return path;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    String userHome = FileUtil.toSystemDependentName(SystemProperties.getUserHome());
    // An empty or blank home directory disables the "~" abbreviation.
    if (StringUtil.isEmptyOrSpaces(userHome)) {
      return myInterpreterSystemDependentPath;
    }
    // For example, home "/home/u/" is trimmed to "/home/u", so "/home/u/bin/node" is shown as
    // "~/bin/node". Requiring the separator stops "/home/u2/node" from matching, and a path equal
    // to the home directory itself is not abbreviated.
    userHome = StringUtil.trimEnd(userHome, File.separatorChar);
    String userHomeWithSeparator = userHome + File.separatorChar;
    if (myInterpreterSystemDependentPath.startsWith(userHomeWithSeparator)) {
      return '~' + myInterpreterSystemDependentPath.substring(userHome.length());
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

  @NotNull
  public String getInterpreterSystemDependentPath() {
    return myInterpreterSystemDependentPath;
  }

  @NotNull
  public String getInterpreterSystemIndependentPath() {
    return myInterpreterSystemIndependentPath;
  }

  public boolean isValid() {
    // Checked against the file system on every call; nothing is cached.
    return myInterpreter.isFile() && myInterpreter.canExecute();
  }

  @NotNull
  @Override
  public NodeJsLocalInterpreterType getType() {
    return NodeJsLocalInterpreterType.getInstance();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;

    NodeJsLocalInterpreter that = (NodeJsLocalInterpreter)o;

    // Only the path takes part; two instances with the same executable but different npm package
    // directories are equal.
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
    // The volatile field is read once into a local so that the null check and the return see the
    // same value.
    String npmPackageDir = myNpmPackageDir;
    if (npmPackageDir != null) {
      return npmPackageDir;
    }
    npmPackageDir = FileUtil.toSystemDependentName(StringUtil.notNullize(detectNpmPackageDir()));
    return myNpmPackageDir = npmPackageDir;
  }

  @NotNull
  public String getNpmPackageDirNoDetection() {
    // Returns "" when no directory was given or detected yet, and never starts detection.
    return StringUtil.notNullize(myNpmPackageDir);
  }

  @Nullable
  private String detectNpmPackageDir() {
    // The first existing candidate wins: <root>/lib/node_modules/npm, then <bin>/node_modules/npm
    // on Windows, then the nodist layout, then <root>/libexec/npm for Cellar paths, then npm found
    // on PATH.
    if (myInterpreter.isFile()) {
      // For example, "/usr/local/bin/node" gives binDir "/usr/local/bin" and rootDir "/usr/local",
      // so the first candidate is "/usr/local/lib/node_modules/npm". A path with fewer than two
      // parent levels skips straight to the PATH search.
      File binDir = myInterpreter.getParentFile();
      File rootDir = binDir != null ? binDir.getParentFile() : null;
      if (rootDir != null) {
        File npmPackageDir = new File(rootDir, "lib/node_modules/npm");
        if (npmPackageDir.isDirectory()) {
          return npmPackageDir.getAbsolutePath();
        }
        if (SystemInfo.isWindows) {
          // npm may be installed in the same folder as node
          npmPackageDir = new File(binDir, "node_modules/npm");
          if (npmPackageDir.isDirectory()) {
            return npmPackageDir.getAbsolutePath();
          }
        }
        String nodistNpmExePath = guessNpmPackageDirForNodist(binDir);
        if (nodistNpmExePath != null) {
          return nodistNpmExePath;
        }
        if (myInterpreterSystemIndependentPath.contains("/Cellar/")) {
          npmPackageDir = new File(rootDir, "libexec/npm");
          if (npmPackageDir.isDirectory()) {
            return npmPackageDir.getAbsolutePath();
          }
        }
      }
    }

    // Also reached when the executable is not a file or no layout matched; the npm found here is
    // located independently of this interpreter's path.
    File npmExecutable = PathEnvironmentVariableUtil.findInPath(NPM_EXECUTABLE_NAME, null);
    if (npmExecutable != null) {
      return guessNpmPackageDirByNpmExecutable(npmExecutable);
    }

    return null;
  }

  @Nullable
  private String guessNpmPackageDirForNodist(@NotNull File binDir) {
    if (SystemInfo.isWindows) {
      // Only applies when NODIST_PREFIX is set and the interpreter lies under it. The prefix is
      // normalised to end in exactly one "/", so "C:\nodist" becomes "C:/nodist/" and only whole
      // directory names match.
      String nodistPrefix = EnvironmentUtil.getValue("NODIST_PREFIX");
      if (nodistPrefix != null) {
        nodistPrefix = FileUtil.toSystemIndependentName(nodistPrefix);
        nodistPrefix = StringUtil.trimEnd(nodistPrefix, "/") + "/";
        if (myInterpreterSystemIndependentPath.startsWith(nodistPrefix)) {
          // Climbs two levels above binDir: with binDir A/B/C it checks for an executable
          // A\bin\npm.cmd and resolves the package directory from that file.
          File parentDir1 = binDir.getParentFile();
          File parentDir2 = parentDir1 != null ? parentDir1.getParentFile() : null;
          if (parentDir2 != null) {
            File nodistNpmFile = new File(parentDir2, "bin\\npm.cmd");
            if (nodistNpmFile.isFile() && nodistNpmFile.canExecute()) {
              return guessNpmPackageDirByNpmExecutable(nodistNpmFile);
            }
          }
        }
      }
    }
    return null;
  }

  @Nullable
  private static String guessNpmPackageDirByNpmExecutable(@NotNull File npmExecutable) {
    // Treats the grandparent of the npm executable as the install root: "/usr/bin/npm" gives
    // "/usr/lib/node_modules/npm". It returns null if that directory is missing.
    File binDir = npmExecutable.getParentFile();
    File root = binDir != null ? binDir.getParentFile() : null;
    if (root != null) {
      File npmPackageDir = new File(root, "lib/node_modules/npm");
      if (npmPackageDir.isDirectory()) {
        return npmPackageDir.getAbsolutePath();
      }
    }
    return null;
  }

  @NotNull
  public String getValidNpmCliJsFilePath() throws ExecutionException {
    // May run detection. An empty result gives the first error, a relative or missing directory
    // gives the second, and a missing bin/npm-cli.js gives the third; on success the absolute path
    // of npm-cli.js is returned.
    String npmPackageDirPath = getNpmPackageDir();
    if (StringUtil.isEmpty(npmPackageDirPath)) {
      throw new ExecutionException("Please specify npm package");
    }
    File npmPackageDir = new File(npmPackageDirPath);
    if (!npmPackageDir.isAbsolute() || !npmPackageDir.isDirectory()) {
      throw new ExecutionException("Please correct path to npm package: no such directory \"" + npmPackageDirPath + "\"");
    }
    String relativePath = "bin" + File.separator + "npm-cli.js";
    File npmJsMainFile = new File(npmPackageDir, relativePath);
    if (!npmJsMainFile.isFile()) {
      throw new ExecutionException("Please specify valid npm package: cannot find \"" + relativePath + "\" inside \"" +
                                   npmPackageDirPath + "\" directory");
    }
    return npmJsMainFile.getAbsolutePath();
  }

  @Nullable
  public static NodeJsLocalInterpreter tryCast(@Nullable NodeJsInterpreter interpreter) {
    // Null for a null input or for an interpreter of any other type.
    return ObjectUtils.tryCast(interpreter, NodeJsLocalInterpreter.class);
  }

  @NotNull
  public static NodeJsLocalInterpreter cast(@Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    // Separate messages tell a missing interpreter apart from a non-local one.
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
    // Adds the executable file check on top of cast.
    if (!localInterpreter.isValid()) {
      throw new ExecutionException("Please specify Node.js interpreter correctly");
    }
    return localInterpreter;
  }

  @Nullable
  public static String getErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    // Mirrors castAndValidate but returns the message instead of throwing; null means all three
    // checks passed. The two methods' messages must be kept in step.
    if (interpreter == null) {
      return "Please specify Node.js interpreter";
    }
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) {
      return "Please specify local Node.js interpreter";
    }
    if (!localInterpreter.isValid()) {
      return "Please specify Node.js interpreter correctly";
    }
    return null;
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    // Wraps the same message in the error type used by run configuration checks.
    String errorMessage = getErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }
}
