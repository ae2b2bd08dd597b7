/*
 * Describes one package found inside a node_modules directory: its directory, its package.json if
 * present and its version if that could be trusted. createProducer gathers the node_modules
 * directories for a package.json once, under a read action, and returns a function that looks up
 * package names against that fixed list. For each name, findInstalledPackage takes the first
 * listed directory holding a matching subdirectory, in the order the search reported them, and
 * builds the result from it.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstalledPackageVersion {

  private final VirtualFile myPackageDir;
  private final VirtualFile myPackageJson;
  private final SemVer myVersion;

  /**
   * @param packageJson might be null
   * @param version  might be null
   */
  public InstalledPackageVersion(@NotNull VirtualFile packageDir, @Nullable VirtualFile packageJson, @Nullable SemVer version) {
    myPackageDir = packageDir;
    myPackageJson = packageJson;
    myVersion = version;
  }

  public VirtualFile getPackageDir() {
    return myPackageDir;
  }

  /**
   * @return might be null
   */
  public VirtualFile getPackageJson() {
    return myPackageJson;
  }

  @Nullable
  public SemVer getVersion() {
    return myVersion;
  }

  @NotNull
  public static NullableFunction<String, InstalledPackageVersion> createProducer(@NotNull final Project project,
                                                                                 @NotNull final VirtualFile packageJson) {
    // Filled once here, so the returned function keeps seeing only the directories that existed
    // when it was created.
    final List<VirtualFile> nodeModulesDirs = ContainerUtil.newArrayList();
    // The callback returns true so the search continues and every node_modules directory is
    // collected, not just the first.
    ReadAction.run(() -> NodeModuleSearchUtil.processUpNodeModulesDirs(project, packageJson, nodeModulesDir -> {
      nodeModulesDirs.add(nodeModulesDir);
      return true;
    }));
    return packageName -> findInstalledPackage(nodeModulesDirs, packageName);
  }

  @Nullable
  private static InstalledPackageVersion findInstalledPackage(@NotNull List<VirtualFile> nodeModulesDirs,
                                                              @NotNull String packageName) {
    for (VirtualFile nodeModuleDir : nodeModulesDirs) {
      // The name is used as a relative path, so a scoped name such as "@scope/pkg" resolves to the
      // nested directory.
      VirtualFile effectivePackageDir = nodeModuleDir.findFileByRelativePath(packageName);
      // A plain file with the package's name does not count, and the loop moves on to the next
      // node_modules directory.
      if (effectivePackageDir != null && effectivePackageDir.isDirectory() && effectivePackageDir.isValid()) {
        VirtualFile effectivePackageJson = PackageJsonUtil.findChildPackageJsonFile(effectivePackageDir);
        // Once a directory matches, the method returns even when there is no package.json or no
        // usable version, so later directories are never consulted.
        if (effectivePackageJson != null) {
          PackageJsonData data = PackageJsonData.getOrCreate(effectivePackageJson);
          SemVer version = data.getVersion();
          // The version is reported only if the manifest names the same package, e.g. a "foo"
          // directory whose package.json says "bar" gives a null version.
          if (version != null && packageName.equals(data.getName())) {
            return new InstalledPackageVersion(effectivePackageDir, effectivePackageJson, version);
          }
          else {
            return new InstalledPackageVersion(effectivePackageDir, effectivePackageJson, null);
          }
        }
        else {
          return new InstalledPackageVersion(effectivePackageDir, null, null);
        }
      }
    }
    // Reached only when no collected directory contains the package, including when the list is
    // empty.
    return null;
  }
}
