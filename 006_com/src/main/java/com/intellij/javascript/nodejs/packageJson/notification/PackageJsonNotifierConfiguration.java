package com.intellij.javascript.nodejs.packageJson.notification;

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Which package.json files of the project the update notifier looks at. */
public final class PackageJsonNotifierConfiguration {
  private final Project myProject;

  public PackageJsonNotifierConfiguration(@NotNull Project project) {
    myProject = project;
  }

  /** Whether the file is a package.json that npm installs dependencies from. */
  public boolean isNpmPackageJson(@NotNull VirtualFile file) {
    return PackageJsonUtil.isPackageJsonFile(file);
  }

  /** The project's package.json files (those the package.json file manager keeps). */
  public @NotNull AsyncPromise<Collection<VirtualFile>> detectPackageJsonFiles() {
    AsyncPromise<Collection<VirtualFile>> promise = new AsyncPromise<>();
    promise.setResult(new ArrayList<>(PackageJsonFileManager.getInstance(myProject).getValidPackageJsonFiles()));
    return promise;
  }

  /** Whether the package.json lies right in a content root of the project. */
  public boolean isEssential(@NotNull VirtualFile packageJson) {
    VirtualFile parent = packageJson.getParent();
    return parent != null && Arrays.asList(ProjectRootManager.getInstance(myProject).getContentRoots()).contains(parent);
  }
}
