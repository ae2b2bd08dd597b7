package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Yarn Plug'n'Play files (.pnp.js / .pnp.cjs) of a project and the dependencies they list. A file or folder is
 * under PnP when it lies in the folder of such a file; a package.json there gets its dependencies from the nearest one.
 * The list of PnP files, with their dependency trees, is kept in the project's cache state.
 */
@State(name = "YarnPnpManager", storages = @Storage("cache.xml"))
public class YarnPnpManager implements PersistentStateComponent<YarnPnpManagerState> {
  private final Project myProject;
  private final Map<VirtualFile, YarnPnpFile> myFileMap = new ConcurrentHashMap<>();
  /** Counts the changes of the list of PnP files, so that values computed from it are recomputed. */
  private final com.intellij.openapi.util.SimpleModificationTracker myChangeTracker = new com.intellij.openapi.util.SimpleModificationTracker();

  public YarnPnpManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static YarnPnpManager getInstance(@NotNull Project project) {
    return project.getService(YarnPnpManager.class);
  }

  @Override
  @NotNull
  public YarnPnpManagerState getState() {
    return YarnPnpManagerState.convertFileListToState(myFileMap.values());
  }

  @Override
  public void loadState(@NotNull YarnPnpManagerState state) {
    myFileMap.clear();
    for (YarnPnpFile file : state.convertStateToFileList(myProject)) {
      myFileMap.put(file.getPnpFile(), file);
    }
    myChangeTracker.incModificationCount();
  }

  /** Changes whenever the PnP files are read again. */
  @NotNull
  public com.intellij.openapi.util.ModificationTracker getYarnChangeTracker() {
    return myChangeTracker;
  }

  public boolean hasPnpFiles() {
    return !myFileMap.isEmpty();
  }

  @NotNull
  public List<YarnPnpFile> getPnpFiles() {
    return List.copyOf(myFileMap.values());
  }

  public boolean isUnderPnp(@NotNull VirtualFile fileOrDirectory) {
    return findPnpFile(fileOrDirectory) != null;
  }

  /** The folder the dependency is installed in, for a package.json under PnP; null when its PnP file lists no such one. */
  @Nullable
  public VirtualFile findInstalledPackageDir(@NotNull VirtualFile packageJson, @NotNull String dependencyName) {
    YarnPnpDependencyTree tree = findDependencyTree(packageJson);
    YarnPnpResolvedDependencyTree.ResolvedDependency dependency =
      tree != null ? tree.getResolvedDependencyTree().findResolvedDependency(dependencyName) : null;
    return dependency != null ? dependency.getDependencyRoot() : null;
  }

  /** The location the dependency can be required from, as its PnP file gives it. */
  @Nullable
  public String getDependencyRequireableLocation(@NotNull VirtualFile packageJson, @NotNull String dependencyName) {
    YarnPnpDependencyTree tree = findDependencyTree(packageJson);
    YarnPnpDependency dependency = tree != null ? tree.getDeps().get(dependencyName) : null;
    return dependency != null ? dependency.getRequireableLocation() : null;
  }

  @Nullable
  private YarnPnpDependencyTree findDependencyTree(@NotNull VirtualFile packageJson) {
    YarnPnpFile pnpFile = findPnpFile(packageJson);
    return pnpFile != null ? pnpFile.getDependencyTree() : null;
  }

  /** The PnP file in the nearest folder holding one, from the file itself upwards. */
  @Nullable
  private YarnPnpFile findPnpFile(@NotNull VirtualFile fileOrDirectory) {
    if (myFileMap.isEmpty()) {
      return null;
    }
    YarnPnpFile nearest = null;
    int nearestDepth = -1;
    for (YarnPnpFile pnpFile : myFileMap.values()) {
      VirtualFile root = pnpFile.getPnpFile().getParent();
      int depth = 0;
      for (VirtualFile dir = fileOrDirectory; dir != null; dir = dir.getParent(), depth++) {
        if (dir.equals(root)) {
          if (nearest == null || depth < nearestDepth) {
            nearest = pnpFile;
            nearestDepth = depth;
          }
          break;
        }
      }
    }
    return nearest;
  }
}
