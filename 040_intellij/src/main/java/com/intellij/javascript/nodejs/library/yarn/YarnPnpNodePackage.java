/*
 * Represents a Node package installed through Yarn Plug'n'Play. The url text is split into a
 * package.json path and a package name, and the install state, version and require location are
 * resolved by finding that package.json under the guessed project directory and asking
 * YarnPnpManager. Instances come from createFromText, which accepts any text with the "yarn:"
 * prefix, or from create, which checks the package.json first and builds the url itself. The
 * project-aware methods look up the project root and package.json again on every call and cache
 * nothing.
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

/**
 * Node package installed via Yarn in Plug'n'Play mode, referenced by an url of the form
 * <code>yarn:[relative path to package.json]:[package name]</code>.
 * The package location is resolved through {@link YarnPnpManager} starting from the referenced package.json,
 * whose path is relative to the project directory.
 */
public class YarnPnpNodePackage extends NodePackage {

  private static final String YARN_SCHEME = "yarn:";

  private final String myRelativePathToPackageJson;
  private final String myPackageName;

  private YarnPnpNodePackage(@NotNull String url) {
    super(url);

    // the last ':' after the scheme separates the package.json path from the package name
    int packageNameDelimiterInd = url.lastIndexOf(':');
    // Example: "yarn:app/package.json:eslint" has its last ':' at index 21, giving path
    // "app/package.json" and name "eslint". Any earlier colons stay in the path. For plain "yarn:"
    // the last ':' is at index 4, below the scheme length 5, so the else branch runs.
    if (packageNameDelimiterInd >= YARN_SCHEME.length()) {
      myRelativePathToPackageJson = url.substring(YARN_SCHEME.length(), packageNameDelimiterInd);
      myPackageName = url.substring(packageNameDelimiterInd + 1);
    } else {
      // With no ':' after the scheme, the whole remainder becomes the path and the name stays
      // empty, which getErrorMessage later reports.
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
    // Without a project nothing can be resolved, so this overload accepts every instance; real
    // checking happens in isValid(Project).
    return true;
  }

  @Override
  public boolean isValid(@NotNull Project project) {
    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot != null) {
      VirtualFile packageJson = projectRoot.findFileByRelativePath(myRelativePathToPackageJson);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        // Valid only if three steps succeed in turn: the package.json resolves, it declares the
        // name as a dependency of any type, and YarnPnpManager finds an installed directory for
        // it. Any failure falls through to false.
        if (data.isDependencyOfAnyType(myPackageName)) {
          return YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName) != null;
        }
      }
    }
    return false;
  }

  @Override
  @Nullable
  public SemVer getVersion(@Nullable Project project) {
    // A null project, or one whose directory cannot be guessed, yields a null version.
    VirtualFile projectRoot = project != null ? ProjectUtil.guessProjectDir(project) : null;
    if (projectRoot != null) {
      VirtualFile packageJson = projectRoot.findFileByRelativePath(myRelativePathToPackageJson);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        if (data.isDependencyOfAnyType(myPackageName)) {
          VirtualFile dependencyRoot = YarnPnpManager.getInstance(project).findInstalledPackageDir(packageJson, myPackageName);
          if (dependencyRoot != null) {
            // The version is read from the package.json inside the installed dependency directory,
            // so it is the installed version and not the range declared in the referencing
            // package.json.
            VirtualFile dependencyPackageJson = PackageJsonUtil.findChildPackageJsonFile(dependencyRoot);
            if (dependencyPackageJson != null) {
              return PackageJsonData.getOrCreate(dependencyPackageJson).getVersion();
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public String getErrorMessage(@NotNull String packageName) {
    // The checks run in order, so a bad path is reported before a missing name. For example,
    // "yarn:app/package.json" passes the path check and then fails with "Unspecified package
    // name."
    String base = packageName + " package: Yarn-installed package format is 'yarn:[relative path to package.json]:[package name]'.";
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
    // The interpreter determines which package manager package is chosen. A null result stops the
    // run with an ExecutionException before any parameters are added.
    NodePackage yarnPkg = NpmManager.getInstance(project).getPackage(interpreter);
    if (yarnPkg == null) {
      throw new ExecutionException("Cannot find project Node.js package manager");
    }
    requireYarnPackageManager(project, NpmUtil.isYarnAlikePackage(yarnPkg), true);

    // Appends "<package manager cli js> run <package name>" after whatever the command line
    // already holds.
    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(yarnPkg));
    commandLine.addParameter("run");
    commandLine.addParameter(myPackageName);
  }

  public void requireYarnPackageManager(@NotNull Project project,
                                        boolean yarnPackageManager,
                                        boolean htmlSupported) throws ExecutionException {
    if (!yarnPackageManager) {
      // When the caller can render HTML, the words become an anchor so the message can show them
      // as a link.
      String suffix = htmlSupported ? "<a href=''>package manager</a>" : "package manager";
      throw new NpmManager.InvalidNpmPackageException(
        project,
        "Package \"" + getSystemIndependentPath() + "\" requires Yarn " + suffix + ".",
        null
      );
    }
  }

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

    // Returns null if the project root or package.json cannot be found. Otherwise the location
    // comes from YarnPnpManager.
    return YarnPnpManager.getInstance(project).getDependencyRequireableLocation(packageJson, myPackageName);
  }

  @Override
  @Nullable
  public String getAbsolutePackagePathToRequire(@NotNull Project project) {
    return getDependencyPnpLocation(project);
  }

  @Nullable
  public static YarnPnpNodePackage createFromText(@NotNull String text) {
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
    // The two flags let callers skip the Plug'n'Play check and the declared-dependency check. The
    // package.json file check always runs.
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return null;
    }
    if (checkIfUnderPnp && !YarnPnpManager.getInstance(project).isUnderPnp(packageJson)) {
      return null;
    }
    if (checkIfDependencyIsDeclared) {
      if (!PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(dependencyName)) {
        return null;
      }
    }

    VirtualFile projectRoot = ProjectUtil.guessProjectDir(project);
    if (projectRoot == null) {
      return null;
    }

    // The '/' separator keeps the url form the same on every platform. The result is null when
    // packageJson does not lie under the project root.
    String relativePathToPackageJson = VfsUtilCore.findRelativePath(projectRoot, packageJson, '/');
    if (relativePathToPackageJson == null) {
      return null;
    }

    // The url is built and then parsed again by the constructor. Because the split uses the last
    // ':', the path and name round-trip when the name has no colon.
    return new YarnPnpNodePackage(constructUrl(relativePathToPackageJson, dependencyName));
  }

  @NotNull
  private static String constructUrl(@NotNull String relativePathToPackageJson, @NotNull String packageName) {
    return YARN_SCHEME + relativePathToPackageJson + ":" + packageName;
  }
}
