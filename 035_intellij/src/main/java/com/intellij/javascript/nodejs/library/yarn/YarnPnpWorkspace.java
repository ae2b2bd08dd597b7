/*
 * Models one Yarn Plug'n'Play workspace: its location, an optional display name and an ordered,
 * immutable map of named dependencies, assembled through the nested Builder. The resolved
 * dependency tree is built lazily from this workspace inside a read action and then cached.
 * createLibrary walks that tree and keeps dependencies that pass the dev-dependency indexing rule,
 * are not themselves workspace locations, and lie under a ".yarn" directory or outside project
 * content roots. It wraps those roots in a synthetic library. setWorkspaceList must be called
 * before isVirtualResolved or createLibrary, because both read the list.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.google.common.collect.ImmutableMap;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.NodeModulesIndexingRulesProvider;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class YarnPnpWorkspace {
  private final String myLocation;
  private final ImmutableMap<String, YarnPnpDependency> myDeps;
  /**
   * Volatile so that a name written later by calcLibraryName is seen by threads that only read it.
   */
  private volatile String myLibraryName; // it could be calculated rather latter
  private final AtomicNotNullLazyValue<YarnPnpResolvedDependencyTree> myResolvedDependencyTreeValue;
  /**
   * Not final: it stays null until setWorkspaceList links the workspace to its list after
   * construction.
   */
  private YarnPnpWorkspaceList myWorkspaceList;

  private YarnPnpWorkspace(@NotNull String location,
                           @Nullable String libraryName,
                           @NotNull Map<String, YarnPnpDependency> deps) {
    // The lambda captures this, so the tree builder sees the fully constructed workspace only when
    // first asked; the result is then cached.
    myResolvedDependencyTreeValue = AtomicNotNullLazyValue
      .createValue(() -> ReadAction.compute(() -> YarnPnpResolvedDependencyTree.create(this)));
    myLocation = location;
    myLibraryName = libraryName;
    // copyOf keeps the builder's insertion order and detaches the workspace from later changes to
    // the builder's map.
    myDeps = ImmutableMap.copyOf(deps);
  }

  @NotNull
  String getLocation() {
    return myLocation;
  }

  @Nullable
  String getLibraryName() {
    return myLibraryName;
  }

  @NotNull
  ImmutableMap<String, YarnPnpDependency> getDeps() {
    return myDeps;
  }

  boolean isVirtualResolved() {
    return myWorkspaceList.isVirtualResolved();
  }

  @NotNull
  public YarnPnpResolvedDependencyTree getResolvedDependencyTree() {
    return myResolvedDependencyTreeValue.getValue();
  }

  @Nullable
  public YarnPnpSyntheticLibrary createLibrary(@NotNull YarnPnpFile pnpFile) {
    List<VirtualFile> roots = new ArrayList<>();
    Project project = pnpFile.getProject();
    PackageJsonData packageJsonData = findPackageJsonData(project);
    // Only indexed dependencies with an existing root directory are considered; others are
    // silently skipped.
    for (YarnPnpResolvedDependencyTree.ResolvedDependency resolvedDependency : getResolvedDependencyTree().getResolvedDependencies()) {
      if (isDependencyIndexed(resolvedDependency.getDependency(), packageJsonData)) {
        VirtualFile dependencyRoot = resolvedDependency.getDependencyRoot();
        if (dependencyRoot != null &&
            shouldBeAddedAsLibraryRoot(dependencyRoot, resolvedDependency.getLocation(), project)) {
          roots.add(dependencyRoot);
        }
      }
    }
    // A workspace with no qualifying roots yields null instead of an empty library.
    return !roots.isEmpty() ? new YarnPnpSyntheticLibrary(pnpFile, this, myLibraryName, roots) : null;
  }

  private boolean shouldBeAddedAsLibraryRoot(@NotNull VirtualFile dependencyLocationFile,
                                             @NotNull String dependencyLocationPath,
                                             @NotNull Project project) {
    // Roots that are themselves workspaces of the same list are never added.
    if (myWorkspaceList.isWorkspaceLocation(dependencyLocationPath)) {
      return false;
    }

    // Anything under a ".yarn" directory, such as cached packages, is added even if it sits inside
    // project content.
    if (JSLibraryUtil.hasDirectoryInPath(dependencyLocationFile, new String[]{".yarn"}, null)) {
      return true;
    }

    NodeModulesDirectoryManager nodeModulesDirectoryManager = NodeModulesDirectoryManager.getInstance(project);
    // Otherwise a root is added only when it lies outside the project content roots.
    return !nodeModulesDirectoryManager.isUnderContentRoots(dependencyLocationFile);
  }

  /**
   * Returns package.json data or null if package.json is missing. Used to decide whether dev dependencies are indexed.
   */
  @Nullable
  private PackageJsonData findPackageJsonData(@NotNull Project project) {
    VirtualFile packageJson = findPackageJson();
    if (packageJson == null) {
      return null;
    }
    // The package.json is parsed with the given project preferred when resolving which project the
    // file belongs to.
    return ProjectLocator.computeWithPreferredProject(packageJson, project, () -> PackageJsonUtil.getOrCreateData(packageJson));
  }

  public boolean isDependencyIndexed(@NotNull YarnPnpDependency dependency, @Nullable PackageJsonData data) {
    // A dependency is dropped only when all three hold: the rules exclude it as dev, package.json
    // exists, and package.json lists it only as a dev dependency. With no package.json, every
    // dependency is indexed.
    return !NodeModulesIndexingRulesProvider.INSTANCE.isDevDependencyExcluded(dependency.getName()) ||
           data == null ||
           data.isDependencyOfAnyTypeExcludeDev(dependency.getName());
  }

  public void calcLibraryName(@NotNull Project project) {
    // The name is written from inside a read action because computing the relative path reads the
    // virtual file system.
    ReadAction.run(() -> myLibraryName = findLibraryName(project));
  }

  @NotNull
  private String findLibraryName(@NotNull Project project) {
    String locationPresentablePath = getLocationPresentablePath(project);
    if (!locationPresentablePath.isEmpty()) {
      // For example, a relative path "packages/app" gives "Dependencies from
      // packages/app/package.json", while an empty path gives "Dependencies from package.json".
      locationPresentablePath += "/";
    }
    return "Dependencies from " + locationPresentablePath + "package.json";
  }

  @NotNull
  private String getLocationPresentablePath(@NotNull Project project) {
    VirtualFile location = LocalFileSystem.getInstance().findFileByPath(myLocation);
    if (location != null) {
      return JsbtUtil.getRelativePath(project, location, false);
    }
    // When the directory is not found in the file system, the raw location is shown relative to
    // the user home instead.
    return FileUtil.getLocationRelativeToUserHome(myLocation);
  }

  @Nullable
  VirtualFile findPackageJson() {
    VirtualFile root = LocalFileSystem.getInstance().findFileByPath(myLocation);
    // root is null if the location is not found and is passed on unchanged.
    return PackageJsonUtil.findChildPackageJsonFile(root);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    YarnPnpWorkspace that = (YarnPnpWorkspace)o;
    // The library name takes part in equality and hashCode, so both change once calcLibraryName
    // sets it.
    return myLocation.equals(that.myLocation) &&
           Objects.equals(myLibraryName, that.myLibraryName) &&
           myDeps.equals(that.myDeps);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myLocation, myLibraryName, myDeps);
  }

  @Override
  public String toString() {
    return "deps=" + myDeps.values();
  }

  void setWorkspaceList(@NotNull YarnPnpWorkspaceList workspaceList) {
    myWorkspaceList = workspaceList;
  }

  /**
   * Adding a dependency with a name already present replaces its value but keeps its original
   * position in the order.
   */
  public static class Builder {
    private String myLocation;
    private String myLibraryName;
    private final LinkedHashMap<String, YarnPnpDependency> myDeps = new LinkedHashMap<>();

    public void setLocation(@NotNull String location) {
      myLocation = location;
    }

    public void setLibraryName(@NotNull String libraryName) {
      myLibraryName = libraryName;
    }

    public void addDependency(@NotNull String name, @NotNull String requireableLocation,
                              @Nullable String requireableLocationWithVirtualResolved) {
      myDeps.put(name, new YarnPnpDependency(name, requireableLocation, requireableLocationWithVirtualResolved));
    }

    @NotNull
    public YarnPnpWorkspace build() {
      return new YarnPnpWorkspace(myLocation, myLibraryName, myDeps);
    }
  }
}
