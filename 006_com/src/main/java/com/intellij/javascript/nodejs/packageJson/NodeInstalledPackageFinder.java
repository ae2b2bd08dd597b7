/*
 * Finds which installed copy of a Node package a given file location would use. The constructor
 * records the package.json in the location's parent directory and, under a read action, every
 * node_modules directory found walking up from the location. findInstalledPackage first asks Yarn
 * Plug'n'Play when that package.json is under PnP. Otherwise it checks the recorded node_modules
 * directories in the order they were collected and returns the first package directory that
 * exists.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInstalledPackageFinder {

  private final Project myProject;
  private final VirtualFile myPackageJson;
  /**
   * Filled only by the constructor; stays empty if the project was already disposed when the
   * finder was built.
   */
  private final List<VirtualFile> myNodeModulesDirs;

  public NodeInstalledPackageFinder(@NotNull Project project, @NotNull VirtualFile initialLocation) {
    myProject = project;
    myPackageJson = PackageJsonUtil.findChildPackageJsonFile(initialLocation.getParent());
    myNodeModulesDirs = new ArrayList<>();
    ReadAction.run(() -> {
      if (project.isDisposed()) {
        return;
      }
      // Returning true keeps the walk going, so every node_modules directory up the tree is kept,
      // not just the nearest.
      NodeModuleSearchUtil.processUpNodeModulesDirs(project, initialLocation, nodeModulesDir -> {
        myNodeModulesDirs.add(nodeModulesDir);
        return true;
      });
    });
  }

  @Nullable
  public InstalledPackageVersion findInstalledPackage(@NotNull String packageName) {
    YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(myProject);
    if (myPackageJson != null && yarnPnpManager.isUnderPnp(myPackageJson)) {
      VirtualFile packageDir = yarnPnpManager.findInstalledPackageDir(myPackageJson, packageName);
      InstalledPackageVersion version = createVersion(packageName, packageDir);
      if (version != null) {
        return version;
      }
    }
    for (VirtualFile nodeModulesDir : myNodeModulesDirs) {
      // packageName is used as a relative path, so a scoped name such as @scope/pkg resolves two
      // directory levels below node_modules.
      VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
      InstalledPackageVersion version = createVersion(packageName, packageDir);
      if (version != null) {
        return version;
      }
    }
    return null;
  }

  @Nullable
  private static InstalledPackageVersion createVersion(@NotNull String packageName, @Nullable VirtualFile packageDir) {
    // Any existing valid directory counts as found, even one with no package.json, and so ends the
    // search. The version is set only when package.json has a version and its name equals
    // packageName; a directory whose package.json names a different package yields a null version.
    if (packageDir != null && packageDir.isDirectory() && packageDir.isValid()) {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        SemVer version = data.getVersion();
        if (version != null && packageName.equals(data.getName())) {
          return new InstalledPackageVersion(packageDir, packageJson, version);
        } else {
          return new InstalledPackageVersion(packageDir, packageJson, null);
        }
      } else {
        return new InstalledPackageVersion(packageDir, null, null);
      }
    }
    return null;
  }
}
