/*
 * Holds the Yarn Plug'n'Play workspaces and dependencies that come with a dependency tree JSON,
 * and works out which workspace or dependency a file belongs to. The Builder collects workspaces
 * and dependencies, sorts the workspaces by location and builds the immutable list, which links
 * each workspace back to it. Both lookups walk upward from a file. findWorkspaceByFile climbs
 * VirtualFile parents against a map keyed by resolved directories. findDependencyByFile cuts a
 * path back one slash at a time against a map keyed by normalized locations, and drops hits that
 * are workspaces. Equality depends only on the workspace list.
 */
package com.intellij.javascript.nodejs.library.yarn.pnp;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpWorkspaceList {
  private static final Logger LOG = Logger.getInstance(YarnPnpWorkspaceList.class);

  private final String myDependencyTreeJson;
  private final List<YarnPnpWorkspace> myWorkspaces;
  /**
   * Only workspaces whose location resolves in the local file system get an entry here; the others
   * are logged and skipped, so findWorkspaceByFile never returns them.
   */
  private final ImmutableMap<VirtualFile, YarnPnpWorkspace> myLocationDirToWorkspaceMap;
  private final ImmutableMap<String, YarnPnpWorkspace> myLocationToWorkspaceMap;
  /**
   * Keys have forward slashes and no trailing slash, e.g. "/p/cache/x.zip/node_modules/x/" becomes
   * "/p/cache/x.zip/node_modules/x"; when two dependencies share a key, the first in the given
   * order is kept.
   */
  private final Map<String, YarnPnpDependency> myLocationToDependencyNameMap;

  private YarnPnpWorkspaceList(@NotNull String dependencyTreeJson,
                               @NotNull List<YarnPnpWorkspace> workspaces,
                               @NotNull List<YarnPnpDependency> allDependencies) {
    myDependencyTreeJson = dependencyTreeJson;
    myWorkspaces = List.copyOf(workspaces);
    for (YarnPnpWorkspace workspace : workspaces) {
      // Each workspace is linked back to this list while the lookup maps below are still
      // unassigned.
      workspace.setWorkspaceList(this);
    }
    myLocationDirToWorkspaceMap = ImmutableMap.copyOf(ContainerUtil.map2MapNotNull(
      workspaces,
      workspace -> {
        VirtualFile location = LocalFileSystem.getInstance().findFileByPath(workspace.getLocation());
        if (location == null) {
          LOG.info("Cannot find workspace location: " + workspace.getLocation());
          return null;
        }
        return Pair.create(location, workspace);
      }));
    // Keys are the raw location strings, so isWorkspaceLocation matches only an identical string,
    // unlike the resolved-directory map above.
    myLocationToWorkspaceMap = ImmutableMap.copyOf(ContainerUtil.map2MapNotNull(
      workspaces,
      workspace -> Pair.create(workspace.getLocation(), workspace)));
    myLocationToDependencyNameMap = allDependencies.stream()
      .collect(Collectors.toUnmodifiableMap(
        dependency -> FileUtil.toSystemIndependentName(StringUtil.trimEnd(dependency.getLocation(), '/')),
        Function.identity(),
        (dependency1, dependency2) -> dependency1));
  }

  public @NotNull List<YarnPnpWorkspace> getWorkspaces() {
    return myWorkspaces;
  }

  public @NotNull String getDependencyTreeJson() {
    return myDependencyTreeJson;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    YarnPnpWorkspaceList list = (YarnPnpWorkspaceList)o;
    // Only the workspaces are compared; the JSON and the dependencies are ignored, and hashCode
    // matches this.
    return myWorkspaces.equals(list.myWorkspaces);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myWorkspaces);
  }

  public @Nullable YarnPnpWorkspace findWorkspaceByFile(@NotNull VirtualFile file) {
    if (myLocationDirToWorkspaceMap.isEmpty()) {
      return null;
    }
    // The nearest ancestor wins, so for /repo/packages/a/src/x.js with workspaces /repo and
    // /repo/packages/a, the latter is returned.
    for (VirtualFile dir = file; dir != null; dir = dir.getParent()) {
      YarnPnpWorkspace workspace = myLocationDirToWorkspaceMap.get(dir);
      if (workspace != null) {
        return workspace;
      }
    }
    return null;
  }

  public boolean isWorkspaceLocation(@NotNull String location) {
    return myLocationToWorkspaceMap.containsKey(location);
  }

  public @Nullable YarnPnpDependency findDependencyByFile(@NotNull VirtualFile file) {
    String path = file.getPath();
    if (file.getFileSystem() == JarFileSystem.getInstance()) {
      // turn an archive entry path "archive!/entry" into "archive/entry" to match dependency locations
      int ind = path.lastIndexOf("!/");
      // Only the last separator is rewritten, and a path that starts with "!/" is left as it is.
      if (ind > 0) {
        path = path.substring(0, ind) + path.substring(ind + 1);
      }
    }
    YarnPnpDependency dependency = findContainingDependency(path);
    // A dependency whose requireable location is a workspace is the project's own package, so it
    // is not reported as a dependency.
    return dependency == null || isWorkspaceLocation(dependency.getRequireableLocation())
           ? null
           : dependency;
  }

  private @Nullable YarnPnpDependency findContainingDependency(@NotNull String path) {
    // The longest prefix is tried first: "/a/b/c" checks "/a/b/c", then "/a/b", then "/a", and the
    // loop stops at index 0, so the empty prefix is never looked up.
    for (int slashInd = path.length(); slashInd > 0; slashInd = path.lastIndexOf('/', slashInd - 1)) {
      YarnPnpDependency dependency = myLocationToDependencyNameMap.get(path.substring(0, slashInd));
      if (dependency != null) {
        return dependency;
      }
    }
    return null;
  }

  public static class Builder {
    private final String myDependencyTreeJson;
    private final List<YarnPnpWorkspace> myWorkspaces;
    /**
     * Stays null until setDependencies is called; the list's constructor streams it, so
     * setDependencies must come before build.
     */
    private List<YarnPnpDependency> myAllDependencies;

    public Builder(@NotNull String dependencyTreeJson) {
      myWorkspaces = new ArrayList<>();
      myDependencyTreeJson = dependencyTreeJson;
    }

    public void add(@NotNull YarnPnpWorkspace workspace) {
      myWorkspaces.add(workspace);
    }

    public void setDependencies(@NotNull Collection<YarnPnpDependency> allDependencies) {
      myAllDependencies = List.copyOf(allDependencies);
    }

    public @NotNull YarnPnpWorkspaceList build() {
      // Sorting by location makes equals independent of the order in which add was called.
      List<YarnPnpWorkspace> sortedWorkspaces = myWorkspaces.stream()
        .sorted(Comparator.comparing(YarnPnpWorkspace::getLocation))
        .toList();
      return new YarnPnpWorkspaceList(myDependencyTreeJson, sortedWorkspaces, myAllDependencies);
    }
  }
}
