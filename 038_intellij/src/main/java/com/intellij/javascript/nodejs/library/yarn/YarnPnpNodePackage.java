/*
 * Models a Yarn-installed dependency through text of the form "yarn:<package.json path relative to
 * the project dir>:<package name>". Instances are built by createFromText or create, and the
 * private constructor splits that text at its last colon. Validity, version and require location
 * are all resolved per project: the relative path is joined to the guessed project directory, that
 * package.json is looked up, and YarnPnpManager finds the installed dependency.
 * addYarnRunToCommandLine appends "<yarn cli js> run <name>" and tags the command line with a
 * user-data key, which isWithYarnRun later reads.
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpNodePackage extends NodePackage {

  /**
   * User-data flag stored on a GeneralCommandLine once yarn run arguments have been added; only
   * isWithYarnRun reads it.
   */
  private static final Key<Boolean> YARN_RUN_ADDED = Key.create("yarn run configured");
  private static final String YARN_SCHEME = "yarn:";

  private final String myRelativePathToPackageJson;
  private final String myPackageName;

  private YarnPnpNodePackage(@NotNull String url) {
    super(url);
    // Example: for "yarn:web/package.json:react" the last ':' is at index 21, so the path is
    // "web/package.json" and the name is "react". For "yarn:web/package.json" the last ':' is the
    // scheme's own at index 4, which is below 5, so the else branch keeps the whole remainder as
    // the path and leaves the name empty.
    int packageNameDelimiterInd = url.lastIndexOf(':');
    if (packageNameDelimiterInd >= YARN_SCHEME.length()) {
      myRelativePathToPackageJson = url.substring(YARN_SCHEME.length(), packageNameDelimiterInd);
      myPackageName = url.substring(packageNameDelimiterInd + 1);
    }
    else {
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
    // Without a project nothing can be resolved, so this overload reports every instance as valid;
    // the project overload does the real check.
    return true;
  }

  @Override
  public boolean isValid(@NotNull Project project) {
    // Valid only when the package.json exists, declares the dependency in any section, and the
    // manager finds an installed directory for it.
    VirtualFile packageJson = getPackageJson(project);
    if (packageJson != null) {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      if (data.isDependencyOfAnyType(myPackageName)) {
        return YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName) != null;
      }
    }
    return false;
  }

  @Override
  @Nullable
  public SemVer getVersion(@Nullable Project project) {
    // A null project yields a null version. The version is read from the dependency's own
    // package.json inside its installed directory, not from the range declared by the referring
    // package.json.
    VirtualFile packageJson = project != null ? getPackageJson(project) : null;
    if (packageJson != null && PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(myPackageName)) {
      VirtualFile dependencyRoot = YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName);
      if (dependencyRoot != null) {
        VirtualFile dependencyPackageJson = PackageJsonUtil.findChildPackageJsonFile(dependencyRoot);
        if (dependencyPackageJson != null) {
          return PackageJsonData.getOrCreate(dependencyPackageJson).getVersion();
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public String getErrorMessage(@NotNull String packageName) {
    // Only the shape of the text is checked: the path must end in "package.json" and the name must
    // be non-empty. A null result means the text is well-formed, and packageName is used only as
    // the message prefix.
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
    // The stored path is relative, so this returns null whenever the project directory cannot be
    // guessed.
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot != null) {
      return FileUtil.toSystemIndependentName(projectRoot.getPath() + "/" + myRelativePathToPackageJson);
    }
    return null;
  }

  @Nullable
  private VirtualFile getPackageJson(@NotNull Project project) {
    String packageJsonPath = getPackageJsonPath(project);
    if (packageJsonPath != null) {
      return LocalFileSystem.getInstance().findFileByPath(packageJsonPath);
    }
    return null;
  }

  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter)
    throws ExecutionException {
    addYarnRunToCommandLine(commandLine, project, interpreter, true);
  }

  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter,
                                      boolean canThrowExceptionWithHtml) throws ExecutionException {
    NpmManager npmManager = NpmManager.getInstance(project);
    NodePackage yarnPkg = npmManager.getPackage(interpreter);
    // A missing package manager stops the call before anything is added to the command line.
    if (yarnPkg == null) {
      throw new ExecutionException("Cannot find project Node.js package manager");
    }

    boolean isYarnPackageManager = NpmUtil.isYarnAlikePackage(yarnPkg);
    // This check throws before any parameter is added, so a rejected package manager leaves
    // commandLine unchanged.
    requireYarnPackageManager(project, isYarnPackageManager, canThrowExceptionWithHtml);

    // Arguments go in a fixed order: the CLI script path, "run", then the package name as the
    // script to run.
    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(yarnPkg));
    commandLine.addParameter("run");
    commandLine.addParameter(myPackageName);
    YARN_RUN_ADDED.set(commandLine, Boolean.TRUE);
  }

  public void requireYarnPackageManager(@NotNull Project project, boolean isYarnPackageManager, boolean isHtmlSupported)
    throws ExecutionException {
    if (!isYarnPackageManager) {
      // When HTML is allowed, "package manager" is wrapped in an anchor with an empty href;
      // otherwise it stays plain text.
      String htmlPackageManagerLink = isHtmlSupported ? "<a href=''>package manager</a>" : "package manager";
      throw new NpmManager.InvalidNpmPackageException(project,
                                                      "Package \"" + getSystemIndependentPath() + "\" requires Yarn " + htmlPackageManagerLink + '.',
                                                      null);
    }
  }

  public static boolean isWithYarnRun(@NotNull GeneralCommandLine commandLine) {
    // Only Boolean.TRUE is ever stored, so an identity check is enough; an unset key gives null
    // and therefore false.
    return YARN_RUN_ADDED.get(commandLine) == Boolean.TRUE;
  }

  @Nullable
  private String getDependencyPnpLocation(@NotNull Project project) {
    VirtualFile packageJson = getPackageJson(project);
    // Without the package.json there is nothing for the manager to resolve against, so the require
    // location is null.
    if (packageJson == null) return null;
    YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
    return yarnPnpManager.getDependencyRequireableLocation(packageJson, myPackageName);
  }

  @Override
  @Nullable
  public String getAbsolutePackagePathToRequire(@NotNull Project project) {
    return getDependencyPnpLocation(project);
  }

  @Nullable
  public static YarnPnpNodePackage createFromText(@NotNull String text) {
    // Any text with the "yarn:" prefix is accepted here; malformed paths or names are reported
    // later by getErrorMessage.
    if (text.startsWith(YARN_SCHEME)) {
      return new YarnPnpNodePackage(text);
    }
    return null;
  }

  /**
   * @return {@code null} if invalid arguments passed.
   */
  @Nullable
  public static YarnPnpNodePackage create(@NotNull Project project,
                                          @NotNull VirtualFile packageJson,
                                          @NotNull String dependencyName,
                                          boolean checkIfUnderPnp,
                                          boolean checkIfDependencyIsDeclared) {
    // Each enabled check returns null on failure, and the cheaper file-type check runs before the
    // manager and package.json lookups.
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) return null;
    if (checkIfUnderPnp) {
      if (!YarnPnpManager.getInstance(project).isUnderPnp(packageJson)) return null;
    }
    if (checkIfDependencyIsDeclared) {
      if (!PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(dependencyName)) return null;
    }
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot == null) return null;
    // The path uses '/' separators, matching how getPackageJsonPath rebuilds it; null means no
    // relative path from the project directory could be formed.
    String relativePathToPackageJson = VfsUtilCore.findRelativePath(projectRoot, packageJson, '/');
    if (relativePathToPackageJson == null) return null;
    return new YarnPnpNodePackage(constructUrl(relativePathToPackageJson, dependencyName));
  }

  @NotNull
  private static String constructUrl(@NotNull String relativePathToPackageJson, @NotNull String packageName) {
    // The inverse of the constructor's parsing: ("web/package.json", "react") becomes
    // "yarn:web/package.json:react".
    return YARN_SCHEME + relativePathToPackageJson + ':' + packageName;
  }
}
