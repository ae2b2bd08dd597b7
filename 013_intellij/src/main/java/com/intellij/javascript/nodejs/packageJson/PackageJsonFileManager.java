/*
 * Tracks the project's set of package.json files and persists it in the workspace file as sorted
 * path strings. When the project opens, the set is rebuilt from the filename index. The set is an
 * immutable snapshot that is swapped wholesale under LOCK, so readers grab the reference and
 * iterate without holding the lock. When newly seen files pass the content-root and node_modules
 * filter and no node_modules directory is found for them, node_modules libraries are reset and
 * refreshed. Invalid files are pruned lazily whenever the set is read.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ImmutableSet;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "NodePackageJsonFileManager", storages = @Storage("$WORKSPACE_FILE$"))
public class PackageJsonFileManager implements PersistentStateComponent<PackageJsonFileManager.State> {
  private final Project myProject;
  private final ProjectFileIndex myFileIndex;
  private final Object LOCK = new Object();
  /**
   * Never mutated in place; every read and write of this reference in the class takes LOCK and
   * installs a new immutable set.
   */
  private ImmutableSet<VirtualFile> myPackageJsonFiles = ImmutableSet.of();

  public PackageJsonFileManager(@NotNull Project project, @NotNull ProjectFileIndex fileIndex) {
    myProject = project;
    myFileIndex = fileIndex;
  }

  @Nullable
  @Override
  public State getState() {
    // Invalid files are dropped first, and sorting keeps the stored path list stable whatever the
    // set's iteration order.
    List<String> paths = getValidPackageJsonFiles().stream()
      .map(VirtualFile::getPath)
      .sorted()
      .collect(Collectors.toList());
    return new State(paths);
  }

  @Override
  public void loadState(@NotNull State state) {
    List<VirtualFile> packageJsonFiles = ContainerUtil.newArrayList();
    LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    for (String path : state.myPaths) {
      VirtualFile virtualFile = localFileSystem.findFileByPath(path);
      // Paths that no longer resolve, are invalid or aren't package.json files are dropped
      // silently; entries loaded here skip accept, so the content-root and node_modules checks are
      // not applied.
      if (virtualFile != null && virtualFile.isValid() && PackageJsonUtil.isPackageJsonFile(virtualFile)) {
        packageJsonFiles.add(virtualFile);
      }
    }
    // Loading replaces the set without requesting a library update, unlike setPackageJsonFiles.
    synchronized (LOCK) {
      myPackageJsonFiles = ImmutableSet.copyOf(packageJsonFiles);
    }
  }

  public void onProjectOpened() {
    detectAllPackageJsonFiles();
  }

  private void detectAllPackageJsonFiles() {
    // The index query needs a read action; if the project is already disposed when the action
    // runs, nothing changes.
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }

      // Only the content scope is searched, and the result replaces the whole set unfiltered, so
      // files under node_modules are stored too.
      Collection<VirtualFile> packageJsonFiles = FilenameIndex.getVirtualFilesByName(myProject,
                                                                                                     "package.json",
                                                                                                     ProjectScope.getContentScope(myProject));
      setPackageJsonFiles(packageJsonFiles);

    });
  }

  /**
   * Accepts a valid package.json that has a content root and no node_modules directory between it
   * and that root, e.g. root/app/package.json passes while root/node_modules/x/package.json fails.
   */
  private boolean accept(@NotNull VirtualFile packageJson) {
    if (packageJson.isValid() && PackageJsonUtil.isPackageJsonFile(packageJson)) {
      VirtualFile contentRoot = myFileIndex.getContentRootForFile(packageJson, true);
      if (contentRoot != null && !JSLibraryUtil.hasDirectoryInPath(packageJson, "node_modules", contentRoot)) {
        return true;
      }
    }
    return false;
  }

  public void onPackageJsonAdded(@NotNull VirtualFile packageJson) {
    boolean libraryUpdateRequired = false;
    synchronized (LOCK) {
      // A file already present or rejected by accept leaves the set unchanged and triggers
      // nothing.
      if (!myPackageJsonFiles.contains(packageJson) && accept(packageJson)) {
        myPackageJsonFiles = ImmutableSet.<VirtualFile>builder().addAll(myPackageJsonFiles).add(packageJson).build();
        // An update is needed only when no node_modules is found for the new package.json, and it
        // runs after LOCK is released.
        libraryUpdateRequired = NodeModuleUtil.findNodeModulesByPackageJson(packageJson) == null;
      }
    }
    if (libraryUpdateRequired) {
      updateLibrary();
    }
  }

  @NotNull
  public Set<VirtualFile> getValidPackageJsonFiles() {
    ImmutableSet<VirtualFile> packageJsonFiles;
    // Only the reference is read under the lock; validity checks run on this snapshot outside it.
    synchronized (LOCK) {
      packageJsonFiles = myPackageJsonFiles;
    }

    List<VirtualFile> toRemove = null;
    for (VirtualFile packageJsonFile : packageJsonFiles) {
      if (!packageJsonFile.isValid()) {
        if (toRemove == null) {
          toRemove = new ArrayList<>();
        }
        toRemove.add(packageJsonFile);
      }
    }

    // The returned set is pruned from the local snapshot, while the field is pruned from its
    // current value, so files another thread added in between are kept.
    if (toRemove != null) {
      Set<VirtualFile> files = new HashSet<>(packageJsonFiles);
      files.removeAll(toRemove);
      packageJsonFiles = ImmutableSet.copyOf(files);

      synchronized (LOCK) {
        Set<VirtualFile> current = new HashSet<>(myPackageJsonFiles);
        current.removeAll(toRemove);
        myPackageJsonFiles = ImmutableSet.copyOf(current);
      }
    }

    return packageJsonFiles;
  }

  private void setPackageJsonFiles(@NotNull Collection<VirtualFile> packageJsonFiles) {
    boolean libraryUpdateRequired = false;
    synchronized (LOCK) {
      for (VirtualFile packageJsonFile : packageJsonFiles) {
        // Only files absent from the previous set are checked; a single accepted new file with no
        // node_modules found is enough to request one update.
        if (!myPackageJsonFiles.contains(packageJsonFile)) {
          if (accept(packageJsonFile) && NodeModuleUtil.findNodeModulesByPackageJson(packageJsonFile) == null) {
            libraryUpdateRequired = true;
          }
        }
      }

      // The stored set is the given collection as is, including files accept would reject.
      myPackageJsonFiles = ImmutableSet.copyOf(packageJsonFiles);
    }
    if (libraryUpdateRequired) {
      updateLibrary();
    }
  }

  private void updateLibrary() {
    NodeModulesDirectoryManager directoryManager = NodeModulesDirectoryManager.getInstance(myProject);
    // The node_modules snapshot is reset before the libraries update is requested.
    directoryManager.resetSnapshot();
    directoryManager.requestLibrariesUpdate();
  }

  /**
   * Serialized state: absolute paths written as path elements inside packageJsonPaths; the
   * no-argument constructor is there for deserialization.
   */
  public static class State {
    @XCollection(propertyElementName = "packageJsonPaths", elementName = "path")
    public List<String> myPaths;

    public State() {
    }

    public State(@NotNull List<String> paths) {
      myPaths = paths;
    }
  }
}
