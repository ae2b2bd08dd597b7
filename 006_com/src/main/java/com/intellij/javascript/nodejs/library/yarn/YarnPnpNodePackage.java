/*
 * A NodePackage that refers to a Yarn Plug'n'Play dependency by a text of the form "yarn:<relative
 * path to package.json>:<package name>" rather than by a directory. The constructor splits that
 * text. The path is resolved against the guessed project directory to find the declaring
 * package.json, and YarnPnpManager then locates the installed package directory or its requireable
 * location. Validity, version and binary-name guessing all follow the same chain: declaring
 * package.json, declared dependency, installed directory, then that directory's package.json. The
 * addYarnRunToCommandLine overloads route a run through the project's Yarn-like package manager as
 * "run --binaries-only <binary>".
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpNodePackage extends NodePackage {
  private static final Logger LOG = Logger.getInstance(YarnPnpNodePackage.class);

  /**
   * Per-command-line flag set by the GeneralCommandLine overloads of addYarnRunToCommandLine and
   * read by isWithYarnRun; the target-run overload does not set it.
   */
  private static final Key<Boolean> YARN_RUN_ADDED = Key.create("yarn run configured");

  @NonNls
  private static final String YARN_SCHEME = "yarn:";

  private final String myRelativePathToPackageJson;
  private final String myPackageName;

  private YarnPnpNodePackage(@NotNull String url) {
    super(url);
    // url has the form "yarn:<relative path to package.json>:<package name>"
    int packageNameDelimiterInd = url.lastIndexOf(':');
    // The last colon is taken, so the package name can hold no colon while the path part may.
    // "yarn:app/package.json:eslint" gives path "app/package.json" and name "eslint". In
    // "yarn:package.json" the only colon is the scheme's, at index 4, below 5, so the else branch
    // keeps the whole rest as path with an empty name.
    if (packageNameDelimiterInd >= YARN_SCHEME.length()) {
      myRelativePathToPackageJson =
        url.substring(YARN_SCHEME.length(), packageNameDelimiterInd);
      myPackageName = url.substring(packageNameDelimiterInd + 1);
    } else {
      myRelativePathToPackageJson = url.substring(YARN_SCHEME.length());
      myPackageName = "";
    }
  }

  @Override
  @NotNull
  public String getName() {
    return myPackageName;
  }

  @Override
  public boolean nameMatches(@NotNull String packageName) {
    return myPackageName.equals(packageName);
  }

  @Override
  public boolean isValid() {
    // Without a project nothing can be resolved, so this overload accepts every instance; the
    // project-aware overload does the real check.
    return true;
  }

  @Override
  public boolean isValid(@NotNull Project project) {
    VirtualFile packageJson = getPackageJson(project);
    if (packageJson != null) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      // Valid only if package.json declares the name in any dependency section and the PnP manager
      // can also find it installed.
      if (data.isDependencyOfAnyType(myPackageName)) {
        return YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName) != null;
      }
    }
    return false;
  }

  @Override
  @Nullable
  public SemVer getVersion(@Nullable Project project) {
    // With no project, no package.json can be located and the version is null.
    VirtualFile packageJson = project != null ? getPackageJson(project) : null;
    if (packageJson != null && PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(myPackageName)) {
      YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
      VirtualFile dependencyRoot = yarnPnpManager.findInstalledPackageDir(packageJson, myPackageName);
      if (dependencyRoot != null) {
        VirtualFile dependencyPackageJson = PackageJsonUtil.findChildPackageJsonFile(dependencyRoot);
        if (dependencyPackageJson != null) {
          // The version comes from the installed package's own package.json, not from the range
          // declared in the project.
          return PackageJsonData.getOrCreate(dependencyPackageJson).getVersion();
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public String getErrorMessage(@NotNull String packageName) {
    // Only the shape is checked: the path must end with "package.json" and the name must be
    // non-empty. For "yarn:app/package.json:eslint" both hold and the result is null.
    String base = packageName + " package: Yarn-installed package format is 'yarn:[relative path to package.json]:[package name]'.";
    if (!myRelativePathToPackageJson.endsWith("package.json")) {
      return base + " No path to package.json found.";
    }
    if (myPackageName.isEmpty()) {
      return base + " Unspecified package name.";
    }
    return null;
  }

  @Nullable
  public String getPackageJsonPath(@NotNull Project project) {
    final VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot != null) {
      // Joined with "/" onto the project directory and normalized to forward slashes; null when no
      // project directory can be guessed.
      return FileUtil.toSystemIndependentName(projectRoot.getPath() + "/" + myRelativePathToPackageJson);
    }
    return null;
  }

  @Nullable
  public VirtualFile getPackageJson(@NotNull Project project) {
    final String packageJsonPath = getPackageJsonPath(project);
    if (packageJsonPath != null) {
      return LocalFileSystem.getInstance().findFileByPath(packageJsonPath);
    }
    return null;
  }

  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter,
                                      @Nullable String binaryName) throws ExecutionException {
    // Defaults to allowing HTML in the error message.
    addYarnRunToCommandLine(commandLine, project, interpreter, binaryName, true);
  }

  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter,
                                      @Nullable String binaryName,
                                      boolean canThrowExceptionWithHtml) throws ExecutionException {
    // Resolves the package manager configured for the project, using the given interpreter.
    NodePackage yarnPkg = NpmUtil.resolveRef(NpmManager.getInstance(project).getPackageRef(), project, interpreter);
    if (yarnPkg == null) {
      throw new ExecutionException("Cannot find project Node.js package manager");
    }
    // Both failures throw before any parameter is added, so the command line is left unchanged
    // when no usable Yarn-like package manager exists.
    requireYarnPackageManager(project, NpmUtil.isYarnAlikePackage(yarnPkg), canThrowExceptionWithHtml);
    // The parameters added are, in order: the manager's CLI script path, "run", "--binaries-only",
    // then the binary name.
    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(yarnPkg));
    commandLine.addParameter("run");
    commandLine.addParameter("--binaries-only");
    // With no explicit name, the binary is guessed from the installed dependency's package.json.
    final String resultBinaryName = binaryName != null ? binaryName : guessBinaryName(project);
    commandLine.addParameter(resultBinaryName);
    // Set only after every parameter is added, so isWithYarnRun never sees a half-built command
    // line.
    YARN_RUN_ADDED.set(commandLine, Boolean.TRUE);
  }

  /** As the command-line form, for a target run: the package manager's script is passed as a path on the target. */
  public void addYarnRunToCommandLine(@NotNull com.intellij.javascript.nodejs.execution.NodeTargetRun targetRun,
                                      @Nullable String binaryName,
                                      boolean canThrowExceptionWithHtml) throws ExecutionException {
    Project project = targetRun.getProject();
    NodePackage yarnPkg = NpmUtil.resolveRef(NpmManager.getInstance(project).getPackageRef(), project, targetRun.getInterpreter());
    if (yarnPkg == null) {
      throw new ExecutionException("Cannot find project Node.js package manager");
    }
    requireYarnPackageManager(project, NpmUtil.isYarnAlikePackage(yarnPkg), canThrowExceptionWithHtml);
    // Same order as the command-line overload, but the script path is mapped through
    // targetRun.path for the run's target.
    targetRun.getCommandLineBuilder().addParameter(targetRun.path(NpmUtil.getValidNpmCliJsFilePath(yarnPkg)));
    targetRun.getCommandLineBuilder().addParameters("run", "--binaries-only", binaryName != null ? binaryName : guessBinaryName(project));
  }

  @NotNull
  private String guessBinaryName(@NotNull Project project) {
    // A lookup failure is only logged, and guessing continues with a null package.json, so this
    // method never propagates the IOException.
    VirtualFile dependencyPackageJson = null;
    try {
      dependencyPackageJson = findDependencyPackageJson(project);
    }
    catch (IOException ex) {
      LOG.info("Cannot find dependency package.json: " + ex.getMessage());
    }
    return PackageJsonUtil.guessDefaultBinaryNameOfDependency(dependencyPackageJson, myPackageName);
  }

  /**
   * Each missing step of the chain (declaring package.json, installed directory, its package.json)
   * throws an IOException naming the step that failed.
   */
  @NotNull
  private VirtualFile findDependencyPackageJson(@NotNull Project project) throws IOException {
    final VirtualFile packageJson = getPackageJson(project);
    if (packageJson == null) {
      throw new IOException("Cannot find package.json declaring " + toString());
    }
    final YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
    final VirtualFile dependencyRoot = yarnPnpManager.findInstalledPackageDir(packageJson, myPackageName);
    if (dependencyRoot == null) {
      throw new IOException("Cannot find dependency root for " + toString() + " (" + packageJson + ")");
    }
    final VirtualFile dependencyPackageJson = PackageJsonUtil.findChildPackageJsonFile(dependencyRoot);
    if (dependencyPackageJson == null) {
      throw new IOException("Cannot find package.json in " + dependencyRoot.getPath());
    }
    return dependencyPackageJson;
  }

  public void requireYarnPackageManager(@NotNull Project project, boolean yarnPackageManager, boolean htmlSupported)
    throws ExecutionException {
    if (!yarnPackageManager) {
      // With HTML allowed, "package manager" is wrapped in a link with an empty href; otherwise it
      // is plain text.
      String hrefBody = htmlSupported ? "<a href=''>package manager</a>" : "package manager";
      throw new NpmManager.InvalidNpmPackageException(
        project,
        "Package \"" + getSystemIndependentPath() + "\" requires Yarn " + hrefBody + ".",
        null
      );
    }
  }

  public static boolean isWithYarnRun(@NotNull GeneralCommandLine commandLine) {
    // The identity check against Boolean.TRUE holds because only Boolean.TRUE is ever stored; a
    // line with no flag gives null and thus false.
    return YARN_RUN_ADDED.get(commandLine) == Boolean.TRUE;
  }

  @Nullable
  private String getDependencyPnpLocation(@NotNull Project project) {
    final VirtualFile packageJson = getPackageJson(project);
    if (packageJson == null) {
      return null;
    }
    // The manager maps the declaring package.json and package name to a location that can be
    // required, which getAbsolutePackagePathToRequire returns.
    return YarnPnpManager.getInstance(project).getDependencyRequireableLocation(packageJson, myPackageName);
  }

  @Nullable
  @Override
  public String getAbsolutePackagePathToRequire(@NotNull Project project) {
    return getDependencyPnpLocation(project);
  }

  @Nullable
  public static YarnPnpNodePackage createFromText(@NotNull String text) {
    // Text without the "yarn:" prefix yields null, so the constructor only ever receives prefixed
    // text.
    if (text.startsWith(YARN_SCHEME)) {
      return new YarnPnpNodePackage(text);
    }
    return null;
  }

  @Nullable
  public static YarnPnpNodePackage create(@NotNull Project project,
                                          @NotNull VirtualFile packageJson,
                                          @NotNull String dependencyName,
                                          boolean checkIfUnderPnp,
                                          boolean checkIfDependencyIsDeclared) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return null;
    }

    // Each optional check returns null as soon as it fails, before any path work.
    if (checkIfUnderPnp) {
      final YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
      if (!yarnPnpManager.isUnderPnp(packageJson)) {
        return null;
      }
    }

    if (checkIfDependencyIsDeclared) {
      final PackageJsonData packageJsonData = PackageJsonData.getOrCreate(packageJson);
      if (!packageJsonData.isDependencyOfAnyType(dependencyName)) {
        return null;
      }
    }

    final VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot == null) {
      return null;
    }

    // Null when package.json does not lie under the project directory. The '/'-separated result is
    // joined back onto the same directory by getPackageJsonPath.
    String relativePathToPackageJson = VfsUtilCore.findRelativePath(projectRoot, packageJson, '/');
    if (relativePathToPackageJson == null) {
      return null;
    }
    return new YarnPnpNodePackage(constructUrl(relativePathToPackageJson, dependencyName));
  }

  @NotNull
  private static String constructUrl(@NotNull String relativePathToPackageJson, @NotNull String packageName) {
    // For path "app/package.json" and name "eslint" this yields "yarn:app/package.json:eslint",
    // which the constructor splits back at the last colon.
    return YARN_SCHEME + relativePathToPackageJson + ":" + packageName;
  }
}
