/*
 * Keeps the project's set of package.json files that lie under a content root and outside
 * node_modules, and saves their paths to the cache file so the set survives restarts. At startup a
 * full filename-index scan replaces the set. After that, the add, remove and content-change
 * callbacks edit it one file at a time, and rootsChanged prunes entries that left the content. The
 * set is an immutable snapshot swapped under LOCK, so readers copy the reference under the lock
 * and iterate outside it. Most changes bump the modification tracker, and the scan and
 * rootsChanged also publish CHANGES_TOPIC.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ImmutableSet;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "NodePackageJsonFileManager", storages = {
  @Storage(value = StoragePathMacros.CACHE_FILE),
  @Storage(value = StoragePathMacros.WORKSPACE_FILE, deprecated = true)
})
public final class PackageJsonFileManager implements PersistentStateComponent<PackageJsonFileManager.State> {

  private final Project myProject;

  /** Published each time the set of valid package.json files changes. */
  public static final com.intellij.util.messages.Topic<PackageJsonChangesListener> CHANGES_TOPIC =
    new com.intellij.util.messages.Topic<>("package.json files changes", PackageJsonChangesListener.class);

  public interface PackageJsonChangesListener {
    void onChange();
  }

  // Guards assignments of myPackageJsonFiles; the set itself is never mutated, because each change
  // builds a new ImmutableSet and assigns it.
  private final Object LOCK = new Object();
  private ImmutableSet<VirtualFile> myPackageJsonFiles = ImmutableSet.of();
  private final SimpleModificationTracker myTracker = new SimpleModificationTracker();

  @NotNull
  public static PackageJsonFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonFileManager.class);
  }

  public PackageJsonFileManager(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public State getState() {
    // Sorting keeps the saved state independent of set iteration order. Going through
    // getValidPackageJsonFiles also prunes invalid files from the live set as a side effect.
    List<String> paths = getValidPackageJsonFiles()
      .stream()
      .map(VirtualFile::getPath)
      .sorted()
      .collect(Collectors.toList());
    return new State(paths);
  }

  @Override
  public void loadState(@NotNull State state) {
    // Paths that no longer resolve to a valid package.json are dropped; loading neither bumps the
    // tracker nor publishes an event.
    List<VirtualFile> files = new SmartList<>();
    for (String path : state.myPaths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && PackageJsonUtil.isPackageJsonFile(file)) {
        files.add(file);
      }
    }
    synchronized (LOCK) {
      myPackageJsonFiles = ImmutableSet.copyOf(files);
    }
  }

  private void detectAllPackageJsonFiles() {
    // Runs as a non-blocking read action that waits for smart mode, since the filename index is
    // unavailable while indexing; the disposed check covers a project closed before the task runs.
    ReadAction
      .nonBlocking(() -> {
        if (myProject.isDisposed()) {
          return;
        }
        Collection<VirtualFile> files = FilenameIndex
          .getVirtualFilesByName(myProject, PackageJsonUtil.FILE_NAME, ProjectScope.getContentScope(myProject))
          .stream().filter(this::accept).collect(Collectors.toList());
        // Replaces the whole set, so entries restored by loadState or added by earlier events are
        // superseded by the scan result.
        setPackageJsonFiles(files);
      })
      .inSmartMode(myProject)
      .submit(NonUrgentExecutor.getInstance());
  }


  /**
   * Checks if a 'package.json' file is valid, located under a content root
   * and not inside a 'node_modules' directory below that root.
   */
  private boolean accept(@NotNull VirtualFile packageJson) {
    if (!packageJson.isValid() || !PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return false;
    }
    ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(myProject);
    // With true, a file inside an excluded folder gets no content root and is therefore rejected.
    VirtualFile root = fileIndex.getContentRootForFile(packageJson, true);
    //noinspection RedundantIfStatement
    if (root == null || JSLibraryUtil.hasDirectoryInPath(packageJson, PackageJsonUtil.NODE_MODULES, root)) {
      return false;
    }
    return true;
  }

  @NotNull
  public ModificationTracker getModificationTracker() {
    return myTracker;
  }

  public void onPackageJsonAdded(@NotNull VirtualFile packageJson) {
    onPackageJsonAdded(packageJson, true);
  }

  public void onPackageJsonAdded(@NotNull VirtualFile packageJson, boolean withLibraryUpdate) {
    boolean shouldUpdateLibrary = false;
    synchronized (LOCK) {
      // The membership check comes first, so an already known file causes no tracker bump.
      if (!myPackageJsonFiles.contains(packageJson) && accept(packageJson)) {
        myTracker.incModificationCount();
        myPackageJsonFiles = ImmutableSet.<VirtualFile>builder().addAll(myPackageJsonFiles).add(packageJson).build();
        // A library update is requested only when no node_modules directory is found for the new
        // package.json, and it runs after LOCK is released.
        shouldUpdateLibrary = withLibraryUpdate && NodeModuleUtil.findNodeModulesByPackageJson(packageJson) == null;
      }
    }
    if (shouldUpdateLibrary) {
      updateLibrary();
    }
  }

  public void onPackageJsonRemoved(@NotNull VirtualFile packageJson) {
    synchronized (LOCK) {
      // Unknown files are ignored; a removal bumps the tracker but publishes no CHANGES_TOPIC
      // event.
      if (myPackageJsonFiles.contains(packageJson)) {
        Set<VirtualFile> set = new HashSet<>(myPackageJsonFiles);
        set.remove(packageJson);
        myPackageJsonFiles = ImmutableSet.copyOf(set);
        myTracker.incModificationCount();
      }
    }
  }

  public void onPackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    boolean alreadyAdded;
    synchronized (LOCK) {
      alreadyAdded = myPackageJsonFiles.contains(packageJson);
      // A known file only bumps the tracker. An unknown one goes through onPackageJsonAdded with a
      // library update, which checks membership again after this lock is released and may still
      // reject the file via accept.
      if (alreadyAdded) {
        myTracker.incModificationCount();
      }
    }
    if (!alreadyAdded) {
      onPackageJsonAdded(packageJson);
    }
  }

  @NotNull
  public Set<VirtualFile> getValidPackageJsonFiles() {
    ImmutableSet<VirtualFile> packageJsonFiles;
    synchronized (LOCK) {
      packageJsonFiles = myPackageJsonFiles;
    }
    // Only validity is checked here, not content-root placement; invalid files found are also
    // removed from the live set.
    return filter(packageJsonFiles, false);
  }

  @NotNull
  private ImmutableSet<VirtualFile> filter(@NotNull ImmutableSet<VirtualFile> packageJsonFiles, boolean checkIsInContent) {
    List<VirtualFile> toRemove = new SmartList<>();
    for (VirtualFile file : packageJsonFiles) {
      // With checkIsInContent false, only invalid files are dropped; with true, any file accept
      // rejects is dropped as well.
      if (!file.isValid() || (checkIsInContent && !accept(file))) {
        toRemove.add(file);
      }
    }
    // When nothing is removed the same instance is returned; `rootsChanged` relies on that
    // reference identity. The pruned files are also removed from the current set.
    if (!toRemove.isEmpty()) {
      Set<VirtualFile> set = new HashSet<>(packageJsonFiles);
      set.removeAll(toRemove);
      packageJsonFiles = ImmutableSet.copyOf(set);
      synchronized (LOCK) {
        // Prunes the current set rather than assigning the filtered snapshot, so files added by
        // other threads since the snapshot was taken are kept.
        Set<VirtualFile> current = new HashSet<>(myPackageJsonFiles);
        current.removeAll(toRemove);
        myPackageJsonFiles = ImmutableSet.copyOf(current);
      }
    }
    return packageJsonFiles;
  }

  /**
   * It is necessary to call this when roots change to forget about 'package.json' files not under a content root.
   */
  public void rootsChanged() {
    ImmutableSet<VirtualFile> packageJsonFiles;
    synchronized (LOCK) {
      // The snapshot is taken before the read action, so the reference comparison below shows
      // whether filter dropped anything from it.
      packageJsonFiles = myPackageJsonFiles;
    }
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      ImmutableSet<VirtualFile> newPackageJsonFiles = filter(packageJsonFiles, true);
      if (newPackageJsonFiles != packageJsonFiles) {
        // The tracker bump, the event and the code analyzer restart happen only when at least one
        // entry was pruned.
        myTracker.incModificationCount();
        myProject.getMessageBus().syncPublisher(CHANGES_TOPIC).onChange();
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    });
  }

  private void setPackageJsonFiles(@NotNull Collection<VirtualFile> packageJsonFiles) {
    synchronized (LOCK) {
      myPackageJsonFiles = ImmutableSet.copyOf(packageJsonFiles);
    }
    // The bump and the event happen after LOCK is released, so listeners run without holding it.
    myTracker.incModificationCount();
    myProject.getMessageBus().syncPublisher(CHANGES_TOPIC).onChange();
  }

  private void updateLibrary() {
    NodeModulesDirectoryManager nodeModulesDirectoryManager = NodeModulesDirectoryManager.getInstance(myProject);
    nodeModulesDirectoryManager.resetSnapshot();
    nodeModulesDirectoryManager.requestLibrariesUpdate();
  }

  static class State {

    /**
     * Serialized as a packageJsonPaths element holding one path child per entry.
     */
    @XCollection(propertyElementName = "packageJsonPaths", elementName = "path")
    public final List<String> myPaths;

    /**
     * No-argument constructor used by the XML serializer when reading saved state.
     */
    @SuppressWarnings("unused")
    State() {
      myPaths = new SmartList<>();
    }

    State(@NotNull List<String> paths) {
      // Copies into a fresh list, so the state does not share the caller's list.
      myPaths = new SmartList<>();
      myPaths.addAll(paths);
    }
  }

  // Dumb-aware so it can run during indexing; the scan it starts still waits for smart mode before
  // querying the index.
  static final class MyStartupActivity implements StartupActivity.DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
      PackageJsonFileManager.getInstance(project).detectAllPackageJsonFiles();
    }
  }
}
