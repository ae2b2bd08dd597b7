/*
 * Wraps a Node package directory path that the constructor normalizes once and stores with the
 * operating system's separators. Everything else is derived from that path: the package name (with
 * any @scope prefix), a version read from the directory, a home-relative display form, validity
 * checks and run-configuration errors, and the location of an executable declared in package.json.
 * A File for the directory is created lazily and cached. Equality and hashing use only the stored
 * path. Static helpers locate packages by name through NodePackageDescriptor.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackage {
  @NotNull
  private final String mySystemDependentPath;
  @Nullable
  private File myDir;

  public NodePackage(@NotNull String path) {
    // Converting to forward slashes first lets one trim drop a trailing separator from either
    // style, e.g. "C:\x\eslint\" becomes "C:/x/eslint", then "C:\x\eslint" on Windows.
    path = StringUtil.trimEnd(FileUtil.toSystemIndependentName(path), '/');
    mySystemDependentPath = FileUtil.toSystemDependentName(path);
  }

  @NotNull
  public String getSystemIndependentPath() {
    final String result = FileUtil.toSystemIndependentName(mySystemDependentPath);
    assert result != null;
    return result;
  }

  @NotNull
  public String getSystemDependentPath() {
    assert mySystemDependentPath != null;
    return mySystemDependentPath;
  }

  public boolean isEmptyPath() {
    return mySystemDependentPath.isEmpty();
  }

  @NotNull
  public String getName() {
    int ind = mySystemDependentPath.lastIndexOf(File.separatorChar);
    if (ind >= 0) {
      // When the last separator is at index 0, the search starts at -1 and returns -1, so the
      // plain last segment is used.
      int prev = mySystemDependentPath.lastIndexOf(File.separatorChar, ind - 1);
      if (prev >= 0 && mySystemDependentPath.charAt(prev + 1) == '@') {
        // scoped package inside an @scope directory, e.g. @typescript-eslint/parser
        String s = FileUtil.toSystemIndependentName(mySystemDependentPath.substring(prev + 1));
        assert s != null;
        return s;
      }
      String s = mySystemDependentPath.substring(ind + 1);
      assert s != null;
      return s;
    }
    assert mySystemDependentPath != null;
    return mySystemDependentPath;
  }

  public boolean nameMatches(@NotNull String packageName) {
    String path = getSystemIndependentPath();
    // The character before the match must be '/', so "/a/node_modules/eslint" matches "eslint" but
    // "/a/my-eslint" does not.
    return path.endsWith(packageName) && StringUtil.isChar(path, path.length() - packageName.length() - 1, '/');
  }

  @Nullable
  public SemVer getVersion() {
    // A blank path has no directory to read, so no version is attempted.
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return null;
    }
    return NodePackageVersionUtil.getPackageVersion(getDir());
  }

  @Nullable
  public SemVer getVersion(@Nullable Project project) {
    // The project argument is ignored; the result is the same as getVersion().
    return getVersion();
  }

  @NotNull
  private File getDir() {
    File file = myDir;
    if (file == null) {
      myDir = file = new File(mySystemDependentPath);
    }
    assert file != null;
    return file;
  }

  @NotNull
  public String getPresentablePath() {
    String userHome = StringUtil.trimEnd(FileUtil.toSystemDependentName(SystemProperties.getUserHome()), File.separatorChar);
    if (StringUtil.isEmptyOrSpaces(userHome)) {
      assert mySystemDependentPath != null;
      return mySystemDependentPath;
    }
    // The separator after the home prefix stops "/home/u2/x" from matching home "/home/u";
    // "/home/u/lib/eslint" becomes "~/lib/eslint".
    if (mySystemDependentPath.startsWith(userHome + File.separatorChar)) {
      String s = "~" + mySystemDependentPath.substring(userHome.length());
      assert s != null;
      return s;
    }
    assert mySystemDependentPath != null;
    return mySystemDependentPath;
  }

  public boolean isValid() {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return false;
    }
    File dir = getDir();
    // Relative paths fail even if they resolve to an existing directory from the working
    // directory.
    return dir.isAbsolute() && dir.isDirectory();
  }

  public boolean isValid(@NotNull Project project) {
    return isValid();
  }

  @Nullable
  public String getErrorMessage(@NotNull String packageName) {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return "Unspecified " + packageName + " package";
    }
    File dir = getDir();
    // Applies the same checks as isValid, so a null result here matches isValid() returning true.
    if (!dir.isAbsolute() || !dir.isDirectory()) {
      return "Invalid " + packageName + " package: no such directory";
    }
    return null;
  }

  public void validateForRunConfiguration(@NotNull String packageName) throws RuntimeConfigurationError {
    String message = getErrorMessage(packageName);
    if (message != null) {
      throw new RuntimeConfigurationError(message);
    }
  }

  @Nullable
  public String getAbsolutePackagePathToRequire(@NotNull Project project) {
    return getSystemDependentPath();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodePackage aPackage = (NodePackage) o;

    // Because the constructor normalizes trailing separators, "a/b/" and "a/b" are equal, but
    // paths that differ only in letter case are not.
    return mySystemDependentPath.equals(aPackage.mySystemDependentPath);
  }

  @Override
  public int hashCode() {
    return mySystemDependentPath.hashCode();
  }

  @Nullable
  public static NodePackage findDefaultPackage(@NotNull Project project, @NotNull String packageName,
                                               @Nullable NodeJsInterpreter interpreter) {
    final List<NodePackage> packages = new NodePackageDescriptor(packageName).listAvailable(project, interpreter, null);
    // Returns null when no package is found.
    return ContainerUtil.getFirstItem(packages);
  }

  @NotNull
  public static NodePackage findPreferredPackage(@NotNull Project project, @NotNull List<String> packageNames, @Nullable NodeJsInterpreter interpreter) {
    // The assertion means callers rely on the descriptor always returning a package here.
    NodePackage np = new NodePackageDescriptor(packageNames).findFirstDirectDependencyPackage(project, interpreter, null);
    assert np != null;
    return np;
  }

  @NotNull
  public static NodePackage findPreferredPackage(@NotNull Project project, @NotNull String packageName, @Nullable NodeJsInterpreter interpreter) {
    NodePackage np = new NodePackageDescriptor(packageName).findFirstDirectDependencyPackage(project, interpreter, null);
    assert np != null;
    return np;
  }

  @Override
  public String toString() {
    return mySystemDependentPath;
  }

  @Nullable
  public File findBinFile() {
    // Uses the package name as the executable name and has no fallback path.
    return findBinFile(getName(), null);
  }

  @Nullable
  public File findBinFile(@NotNull String executableName, @Nullable String failoverBinRelativePath) {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return null;
    }
    return findBinFile(getDir(), executableName, failoverBinRelativePath);
  }

  @Nullable
  public static File findBinFile(@NotNull File packageDir,
                                 @NotNull String executableName,
                                 @Nullable String failoverBinRelativePath) {
    final File packageJsonFile = new File(packageDir, "package.json");
    File binFile = null;
    if (packageJsonFile.isFile()) {
      VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(packageJsonFile);
      // If the file is not found through the virtual file system, no bin entry is read and only
      // the fallback is tried.
      String binPath = vf != null ? PackageJsonData.getOrCreate(vf).getBinPath(executableName) : null;
      binFile = binPath != null ? new File(packageDir, binPath) : null;
      if (binFile != null) {
        // Normalizing removes "./" and ".." parts, e.g. a bin entry "./bin/eslint.js" resolves to
        // packageDir/bin/eslint.js.
        binFile = binFile.toPath().normalize().toFile();
      }
    }
    // The fallback replaces a declared bin entry whose file does not exist, not only a missing
    // one.
    if ((binFile == null || !binFile.isFile()) && failoverBinRelativePath != null) {
      binFile = new File(packageDir, failoverBinRelativePath);
    }
    // A result is returned only if it is an existing regular file; otherwise the result is null.
    return binFile != null && binFile.isFile() ? binFile : null;
  }
}
