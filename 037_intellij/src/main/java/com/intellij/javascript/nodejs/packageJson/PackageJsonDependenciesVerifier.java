/*
 * Checks whether the node_modules directory belonging to a package.json holds every declared
 * dependency and devDependency in a version within its declared range. It returns false when a
 * dependency's directory is absent on disk, or when the range matcher rejects the collected
 * versions. It returns true early when there is no valid local Node.js interpreter, no parsed
 * dependency data or no valid node_modules directory. Installed versions are gathered first and
 * then checked in one batch through the interpreter.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.notification.PackageVersionRangeMatcher;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PackageJsonDependenciesVerifier {

  private static final Logger LOG = Logger.getInstance(PackageJsonDependenciesVerifier.class);

  private final Project myProject;
  private final VirtualFile myPackageJson;

  public PackageJsonDependenciesVerifier(@NotNull Project project, @NotNull VirtualFile packageJson) {
    myProject = project;
    myPackageJson = packageJson;
  }

  public boolean verify() {
    NodeJsLocalInterpreter nodeInterpreter;
    try {
      NodeJsInterpreter nodeInterpreterGeneric = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
      nodeInterpreter = NodeJsLocalInterpreter.castAndValidate(nodeInterpreterGeneric);
    }
    catch (ExecutionException e) {
      return true;
    }
    PackageJsonDependencies dependencies = PackageJsonDependencies.getOrCreate(myProject, myPackageJson);
    if (dependencies == null) {
      return true;
    }
    // devDependencies go in first, so a package listed in both uses the dependencies range, e.g.
    // dev "^3.0.0" and regular "^4.0.0" gives "^4.0.0".
    Map<String, String> allDependencies = new HashMap<>(dependencies.getDevDependencies());
    allDependencies.putAll(dependencies.getDependencies());
    // Only this one node_modules directory is checked, with no search in parent directories.
    VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(myPackageJson);
    if (nodeModulesDir == null || !nodeModulesDir.isValid()) {
      return true;
    }
    List<PackageVersionRangeMatchRequest> requests = new ArrayList<>();
    for (Map.Entry<String, String> entry : allDependencies.entrySet()) {
      String packageName = entry.getKey();
      VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
      if (packageDir != null && packageDir.isDirectory() && packageDir.isValid()) {
        VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
        // A package with no package.json, no version or a different declared name is left out of
        // the range check rather than counted as a failure.
        if (packageJson != null) {
          PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
          SemVer version = data.getVersion();
          if (version != null && packageName.equals(data.getName())) {
            requests.add(new PackageVersionRangeMatchRequest(packageName, entry.getValue(), version.getRawVersion()));
          }
        }
      }
      else {
        // When the virtual file system shows no valid directory, the real disk is checked; a path
        // that exists there is neither reported nor range-checked.
        File packageIoDir = new File(VfsUtilCore.virtualToIoFile(nodeModulesDir), packageName);
        if (!packageIoDir.exists()) {
          LOG.info("Missing \'" + packageName + "\' dependency for " + myPackageJson.getPath());
          // The first missing dependency ends the check, and which one that is depends on the
          // HashMap's iteration order.
          return false;
        }
      }
    }
    return PackageVersionRangeMatcher.isMatched(nodeInterpreter, requests);
  }

}
