/*
 * Represents a Node package that Yarn Plug'n'Play resolves, addressed by the text "yarn:<path of a
 * package.json relative to the project root>:<dependency name>". That text is parsed once into two
 * final fields. Every project-dependent query rebuilds the same chain: guess the project
 * directory, resolve the package.json under it, check that the dependency is declared there, then
 * ask YarnPnpManager for the installed or requireable location. Instances come from createFromText
 * for stored text, or from create, which derives the text from a package.json file and a
 * dependency name.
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
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpNodePackage extends NodePackage {
  private static final String YARN_SCHEME = "yarn:";
  private final String myRelativePathToPackageJson;
  private final String myPackageName;

  /**
   * Splits at the last colon, so a path holding a colon stays whole. For example,
   * "yarn:app/package.json:eslint" has its last colon at index 21, giving the path
   * "app/package.json" and the name "eslint".
   */
  private YarnPnpNodePackage(@NotNull String url) {
    super(url);
    int packageNameDelimiterInd = url.lastIndexOf(':');
    // A last colon at index 4 is the scheme's own colon, so the text has no name part and the else
    // branch runs; "yarn:package.json" gives the path "package.json" and an empty name.
    if (packageNameDelimiterInd >= YARN_SCHEME.length()) {
      myRelativePathToPackageJson = url.substring(YARN_SCHEME.length(), packageNameDelimiterInd);
      myPackageName = url.substring(packageNameDelimiterInd + 1);
    }
    else {
      myRelativePathToPackageJson = url.substring(YARN_SCHEME.length());
      myPackageName = "";
    }
  }

  @NotNull
  @Override
  public String getName() {
    return myPackageName;
  }

  @Override
  public boolean nameMatches(@NotNull String packageName) {
    return myPackageName.equals(packageName);
  }

  @Override
  public boolean isValid() {
    return true;
  }

  /**
   * True only when the project directory, the package.json under it, a declaration of the
   * dependency in it and an installed package directory for it are all found; any missing link
   * yields false.
   */
  @Override
  public boolean isValid(@NotNull Project project) {
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot != null) {
      VirtualFile packageJson = projectRoot.findFileByRelativePath(myRelativePathToPackageJson);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        if (data.isDependencyOfAnyType(myPackageName)) {
          //noinspection ConstantConditions
          return YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName) != null;
        }
      }
    }

    return false;
  }

  /**
   * Returns the version from the installed dependency's own package.json rather than the range
   * declared in the referring package.json, and returns null when any step of the lookup chain
   * fails or the project is null.
   */
  @Nullable
  @Override
  public SemVer getVersion(@Nullable Project project) {
    VirtualFile projectRoot = project != null ? ProjectUtil.guessProjectDir(project) : null;
    if (projectRoot != null) {
      VirtualFile packageJson = projectRoot.findFileByRelativePath(myRelativePathToPackageJson);
      if (packageJson != null && PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(myPackageName)) {
        //noinspection ConstantConditions
        VirtualFile dependencyRoot = YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName);
        if (dependencyRoot != null) {
          VirtualFile dependencyPackageJson = PackageJsonUtil.findChildPackageJsonFile(dependencyRoot);
          if (dependencyPackageJson != null) {
            PackageJsonData data = PackageJsonData.getOrCreate(dependencyPackageJson);
            return data.getVersion();
          }
        }
      }
    }

    return null;
  }

  @Nullable
  @Override
  public String getErrorMessage(@NotNull String packageName) {
    String base = packageName + " package: Yarn-installed package format is 'yarn:[relative path to package.json]:[package name]'.";
    // A path that does not end with "package.json", such as an empty path, fails here before the
    // name is looked at.
    if (!myRelativePathToPackageJson.endsWith("package.json")) {
      return base + " No path to package.json found.";
    }
    if (myPackageName.isEmpty()) {
      return base + " Unspecified package name.";
    }
    return null;
  }

  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter) throws ExecutionException {
    addYarnRunToCommandLine(commandLine, project, interpreter, true);
  }

  /**
   * Appends the package manager's CLI script, "run" and the dependency name, in that order, so the
   * command runs the dependency through the project's package manager.
   */
  public void addYarnRunToCommandLine(@NotNull GeneralCommandLine commandLine,
                                      @NotNull Project project,
                                      @Nullable NodeJsInterpreter interpreter,
                                      boolean canThrowExceptionWithHtml) throws ExecutionException {
    @Nullable
    NodePackage yarnPkg = NpmManager.getInstance(project).getPackage(interpreter);
    // Without a configured package manager there is no CLI script to launch, so the method stops
    // before adding any parameter.
    if (yarnPkg == null) {
      throw new ExecutionException("Cannot find project Node.js package manager");
    }

    // Throws when the configured manager is not Yarn-like, so parameters are only added for a
    // Yarn-like manager.
    requireYarnPackageManager(project, NpmUtil.isYarnAlikePackage(yarnPkg), canThrowExceptionWithHtml);

    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(yarnPkg));
    commandLine.addParameter("run");
    commandLine.addParameter(myPackageName);
  }

  public void requireYarnPackageManager(@NotNull Project project, boolean yarnPackageManager, boolean htmlSupported) throws ExecutionException {
    if (!yarnPackageManager) {
      // When HTML is allowed, the words "package manager" are wrapped in an anchor with an empty
      // href inside the error text.
      String suffix = htmlSupported ? "<a href=''>package manager</a>" : "package manager";
      throw new NpmManager.InvalidNpmPackageException(
        project, "Package \"" + getSystemIndependentPath() + "\" requires Yarn " + suffix + '.', null
      );
    }
  }

  /**
   * Returns null when the project directory or the package.json cannot be found; unlike isValid,
   * it does not check that the dependency is declared.
   */
  @Nullable
  private String getDependencyPnpLocation(@NotNull Project project) {
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot == null) {
      return null;
    }
    VirtualFile packageJson = projectRoot.findFileByRelativePath(myRelativePathToPackageJson);
    if (packageJson == null) {
      return null;
    }

    //noinspection ConstantConditions
    return YarnPnpManager.getInstance(project).getDependencyRequireableLocation(packageJson, myPackageName);
  }

  @Override
  @Nullable
  public String getAbsolutePackagePathToRequire(@NotNull Project project) {
    return getDependencyPnpLocation(project);
  }

  @Nullable
  public static YarnPnpNodePackage createFromText(@NotNull String text) {
    // Text without the "yarn:" prefix is not this package kind, and null lets callers try other
    // formats.
    if (text.startsWith(YARN_SCHEME)) {
      return new YarnPnpNodePackage(text);
    }
    return null;
  }

  /**
   * Each enabled check that fails returns null. The stored path is relative to the guessed project
   * directory, so a package.json outside that directory also yields null.
   */
  @Nullable
  public static YarnPnpNodePackage create(@NotNull Project project,
                                          @NotNull VirtualFile packageJson,
                                          @NotNull String dependencyName,
                                          boolean checkIfUnderPnp,
                                          boolean checkIfDependencyIsDeclared) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return null;
    }
    if (checkIfUnderPnp && !YarnPnpManager.getInstance(project).isUnderPnp(packageJson)) {
      return null;
    }
    if (checkIfDependencyIsDeclared && !PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(dependencyName)) {
      return null;
    }

    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot == null) {
      return null;
    }
    // Joins with '/' so the stored path is the same on every OS and can be resolved again by
    // findFileByRelativePath.
    String relativePathToPackageJson = VfsUtilCore.findRelativePath(projectRoot, packageJson, '/');
    if (relativePathToPackageJson == null) {
      return null;
    }

    return new YarnPnpNodePackage(constructUrl(relativePathToPackageJson, dependencyName));
  }

  @NotNull
  private static String constructUrl(@NotNull String relativePathToPackageJson, @NotNull String packageName) {
    // Yields the exact text the constructor parses; for example, "app/package.json" and "eslint"
    // give "yarn:app/package.json:eslint".
    return YARN_SCHEME + relativePathToPackageJson + ':' + packageName;
  }
}
