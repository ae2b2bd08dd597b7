/*
 * Keeps a persisted, concurrent set of node_modules directories inside project content roots that
 * are treated as JavaScript libraries, and keeps that set in step with file system and project
 * root changes. On project open, a startup activity collects node_modules children of content
 * roots and lifts each to its outermost node_modules ancestor inside a content root. It then
 * claims them in the set and schedules a write-action task that maps each directory's parent to
 * the library name found in a lazily rebuilt snapshot. A virtual file listener grows or shrinks
 * the set on creation, deletion, renames, moves, copies and package.json edits, resetting the
 * snapshot and scheduling a library commit. Root changes are merged on a pooled thread and prune
 * directories that became invalid, excluded or left the content roots.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.ProjectTopics;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.packageJson.notification.PackageJsonUpdateNotifier;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State is saved to the cache file, with the workspace file kept only as a deprecated storage for
 * this component.
 */
@SuppressWarnings("ConstantConditions")
@State(
  name = "NodeModulesDirectoryManager",
  storages = {
    @Storage(StoragePathMacros.CACHE_FILE),
    @Storage(value = StoragePathMacros.WORKSPACE_FILE, deprecated = true)
  }
)
public final class NodeModulesDirectoryManager implements PersistentStateComponent<Element> {

  private static final Logger LOG = Logger.getInstance(NodeModulesDirectoryManager.class);
  // Element name used for each saved directory path, written by getState and read back by
  // loadState.
  private static final String HANDLED_PATH = "handled-path";

  private final Project myProject;
  // Claimed node_modules directories. Adding to this set is how tryAddLibraries claims a
  // directory, snapshots are built from it, and getState persists it.
  private final Set<VirtualFile> myHandledNodeModulesDirs = ContainerUtil.newConcurrentSet();
  // Exclude roots of all modules, recomputed after any project root change because the value
  // depends on ProjectRootManager.
  private final CachedValue<Set<VirtualFile>> myProjectModelExcludedDirsCache;
  private final CachedValue<Set<VirtualFile>> myContentRootsCachedValue;
  // Null means the snapshot is stale. getOrCreateSnapshot rebuilds it on demand, and every change
  // to the handled set calls resetSnapshot.
  private final AtomicReference<NodeModulesLibrariesSnapshot> mySnapshotRef = new AtomicReference<>();
  // Holds only package.json files registered through setProvidedPackageJsonRoots. Only these
  // trigger a library update when their dependencies change or the file is removed.
  private final Map<VirtualFile, PackageJsonData> myDataByPackageJsonMap = ContainerUtil.newConcurrentMap();
  private final ProjectFileIndex myFileIndex;
  // Guard keyed on this manager, so a FileIndex extension computation that re-enters itself on the
  // same thread is cut off.
  private final RecursionGuard<NodeModulesDirectoryManager> myRecursionGuard = RecursionManager.createGuard(getClass().getName());
  private final PackageJsonUpdateNotifier myPackageJsonUpdateNotifier;
  private final PackageJsonFileManager myPackageJsonFileManager;

  // while a library update task runs, unit test mode queues further tasks here
  private List<Runnable> myTestQueue;
  // Guards myTestQueue, which is null whenever no library update task is running.
  private final Object myTestQueueLock = new Object();

  // Copy-on-write, so notifications can iterate while listeners are added or removed, including by
  // their own disposal.
  private final List<NodeModulesPackageJsonListener> myNodeModulesPackageJsonListeners =
    ContainerUtil.createLockFreeCopyOnWriteList();
  // Bumped by a listener registered in the constructor on every package.json add, removal or edit
  // whose package name can be inferred.
  private final SimpleModificationTracker myNodeModulesDirChangeTracker = new SimpleModificationTracker();
  // Cached on first use by getLibraryManager. Null until then.
  private JSLibraryManager myLibraryManager;

  // Builds a cached set of every module's exclude roots under a read action, or an empty set once
  // the project is disposed.
  @NotNull
  private static CachedValue<Set<VirtualFile>> createProjectModelExcludedDirsCache(@NotNull Project project) {
    CachedValue<Set<VirtualFile>> value = CachedValuesManager.getManager(project).createCachedValue(() -> {
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptySet();
        }
        // A set, so an exclude root shared by several modules appears once.
        Set<VirtualFile> dirs = new HashSet<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          ContainerUtil.addAll(dirs, ModuleRootManager.getInstance(module).getExcludeRoots());
        }
        return dirs;
      });
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
    return value;
  }

  // Builds an immutable cached copy of the project content roots, invalidated by root changes. It
  // is used by isUnderContentRoots.
  @NotNull
  private static CachedValue<Set<VirtualFile>> createContentRootsCachedValue(@NotNull Project project) {
    CachedValue<Set<VirtualFile>> value = CachedValuesManager.getManager(project).createCachedValue(() -> {
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptySet();
        }
        return ImmutableSet.copyOf(ProjectRootManager.getInstance(project).getContentRoots());
      });
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
    return value;
  }

  // The default project gets no listeners. Only real projects react to root changes and file
  // events.
  public NodeModulesDirectoryManager(@NotNull Project project) {
    myProject = project;
    myFileIndex = ProjectFileIndex.getInstance(project);
    myPackageJsonFileManager = PackageJsonFileManager.getInstance(project);
    myPackageJsonUpdateNotifier = PackageJsonUpdateNotifier.getInstance(project);
    myProjectModelExcludedDirsCache = createProjectModelExcludedDirsCache(project);
    myContentRootsCachedValue = createContentRootsCachedValue(project);
    if (!myProject.isDefault()) {
      // Bursts of root change events are collapsed into requests that run rootsChanged on a pooled
      // thread, so it does not run once per event.
      NodeModulesRequestMerger rootsChangedMerger =
        new NodeModulesRequestMerger(
          project, Alarm.ThreadToUse.POOLED_THREAD, 100, () -> rootsChanged());
      myProject.getMessageBus().connect().subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
        @Override
        public void rootsChanged(@NotNull ModuleRootEvent event) {
          rootsChangedMerger.request();
        }
      });
      // Passing the project as parent disposable removes this listener when the project is
      // disposed.
      VirtualFileManager.getInstance().addVirtualFileListener(new PackageJsonListener(), project);
      // Registered with no disposable, so it stays for the manager's lifetime.
      addNodeModulesPackageJsonListener((packageName, packageJson, changeType) -> myNodeModulesDirChangeTracker.incModificationCount(),
                                        null);
    }
  }

  // Drops handled directories that no longer qualify. Example: a handled /p/app/node_modules whose
  // parent /p/app became excluded is removed with reason "under excluded roots". Any removal
  // resets the snapshot and schedules a library update.
  protected void rootsChanged() {
    myPackageJsonFileManager.rootsChanged();
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }

      // Removals are collected during the scan and applied afterwards, so each one can be logged
      // with its reason.
      Set<VirtualFile> excluded = myProjectModelExcludedDirsCache.getValue();
      List<Pair<VirtualFile, String>> remove = new SmartList<>();
      for (VirtualFile handledNodeModulesDir : myHandledNodeModulesDirs) {
        if (!handledNodeModulesDir.isValid()) {
          remove.add(Pair.create(handledNodeModulesDir, "invalid directory"));
        }
        else {
          VirtualFile contentRoot = JSLibraryUtil.getContentRootForFile(myFileIndex, handledNodeModulesDir);
          if (contentRoot == null) {
            remove.add(Pair.create(handledNodeModulesDir, "out of content roots"));
          }
          else {
            if (handledNodeModulesDir.equals(contentRoot)) {
              remove.add(Pair.create(handledNodeModulesDir, "no library if node_modules is a content root"));
            }
            else {
              VirtualFile parent = handledNodeModulesDir.getParent();
              // The && binds first, so a directory is dropped either when its parent is excluded
              // or when the directory itself is a module exclude root.
              if (parent != null && myFileIndex.isExcluded(parent) || excluded.contains(handledNodeModulesDir)) {
                remove.add(Pair.create(handledNodeModulesDir, "under excluded roots"));
              }
            }
          }
        }
      }
      // The snapshot is reset once for the whole batch, before the update is requested.
      if (!remove.isEmpty()) {
        for (Pair<VirtualFile, String> info : remove) {
          myHandledNodeModulesDirs.remove(info.first);
          LOG.info("Removed " + info.first.getPath() + ": " + info.second);
        }
        resetSnapshot();
        // In unit tests the update is posted to the event dispatch thread and skipped if the
        // project is disposed by then.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          ApplicationManager.getApplication().invokeLater(() -> requestLibrariesUpdate(), myProject.getDisposed());
        }
        else {
          requestLibrariesUpdate();
        }
      }
    });
  }

  @NotNull
  public ModificationTracker getNodeModulesDirChangeTracker() {
    return myNodeModulesDirChangeTracker;
  }

  // Runs the computation unless it is already running for this manager on the same thread. A null
  // result is logged as an error and returned, whether it comes from prevented recursion or from
  // the computation itself.
  @Nullable
  public <T> T computeFileIndexExtensionPreventingRecursion(@NotNull Computable<T> computation) {
    T result = myRecursionGuard.doPreventingRecursion(this, false, computation);
    if (result == null) {
      LOG.error(new Throwable("Recursion prevented when computing FileIndex extension"));
    }
    return result;
  }

  @NotNull
  public static NodeModulesDirectoryManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeModulesDirectoryManager.class);
  }

  // Writes one child per valid handled directory. Invalid directories are dropped from the saved
  // state but stay in the set.
  @NotNull
  @Override
  public Element getState() {
    Element root = new Element("x");
    List<String> paths = new ArrayList<>();
    for (VirtualFile file : myHandledNodeModulesDirs) {
      if (file.isValid()) {
        paths.add(file.getPath());
      }
    }
    // Sorting makes the saved output independent of the concurrent set's iteration order.
    Collections.sort(paths);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(root, HANDLED_PATH, paths);
    return root;
  }

  // Replaces the handled set with the saved paths that still resolve to a node_modules directory
  // on the local file system, after dropping nested paths.
  @Override
  public void loadState(@NotNull Element state) {
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, HANDLED_PATH);
    // Copied because removeNestedNodeModulesPaths sorts and removes elements in place.
    paths = new ArrayList<>(paths);
    removeNestedNodeModulesPaths(paths);
    myHandledNodeModulesDirs.clear();
    for (String path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && isNodeModulesDir(file)) {
        myHandledNodeModulesDirs.add(file);
      }
    }
  }

  // With a disposable, the listener is removed when it is disposed. With null, it stays until
  // removeNodeModulesPackageJsonListener is called.
  public void addNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener,
                                                @Nullable Disposable disposable) {
    myNodeModulesPackageJsonListeners.add(listener);
    if (disposable != null) {
      Disposer.register(disposable, new Disposable() {
        @Override
        public void dispose() {
          removeNodeModulesPackageJsonListener(listener);
        }
      });
    }
  }

  public void removeNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener) {
    myNodeModulesPackageJsonListeners.remove(listener);
  }

  // Sorts the paths, then drops each path that starts with the most recently kept path plus a
  // slash. Example: /a/node_modules, /a/node_modules/x/node_modules and /b/node_modules become
  // /a/node_modules and /b/node_modules.
  private static void removeNestedNodeModulesPaths(@NotNull List<String> paths) {
    Collections.sort(paths);
    String prevPath = null;
    for (Iterator<String> iterator = paths.iterator(); iterator.hasNext(); ) {
      String path = iterator.next();
      if (prevPath != null && path.startsWith(prevPath)) {
        // nested under a path that is already kept
        LOG.warn("Removing descendant " + path);
        iterator.remove();
      }
      else {
        // The trailing slash keeps a sibling such as /a/node_modules2 from matching
        // /a/node_modules as a prefix.
        prevPath = StringUtil.trimEnd(path, "/") + "/";
      }
    }
  }

  // Read from the current snapshot, which is built first if it was reset.
  @NotNull
  public List<NodeModulesLibraryDirectory> getNodeModulesDirectories() {
    List<NodeModulesLibraryDirectory> libraryDirs = getOrCreateSnapshot().getLibraryDirs();
    return libraryDirs;
  }

  // True only when the snapshot knows the directory, the directory is not application source code,
  // and its library has at least one mapping.
  public boolean isNodeModulesLibraryDirWithMappings(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory dir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    return dir != null && !dir.isForApplicationSourceCode() && isLibraryWithMappings(dir);
  }

  // Looks up mappings by the directory's library name. Any mapping at all counts.
  public boolean isLibraryWithMappings(@NotNull NodeModulesLibraryDirectory libraryDirectory) {
    JSLibraryMappings mappings = getLibraryMappings();
    return !mappings.getMappingsByLibraryName(libraryDirectory.getLibraryName()).isEmpty();
  }

  @NotNull
  private JSLibraryMappings getLibraryMappings() {
    // The cast relies on the library manager's mappings being a JSLibraryMappings instance.
    JSLibraryMappings libraryMappings = (JSLibraryMappings)getLibraryManager().getLibraryMappings();
    return libraryMappings;
  }

  // The name must be exactly node_modules, compared case-sensitively.
  public static boolean isNodeModulesDir(@Nullable VirtualFile dir) {
    return dir != null && dir.isDirectory() && isNodeModulesDirName(dir.getNameSequence());
  }

  public static boolean isNodeModulesDirName(@Nullable CharSequence fileName) {
    return fileName != null && StringUtil.equals("node_modules", fileName);
  }

  // True when no package.json is found for the directory, or when what is found is a valid
  // directory. tryAddLibraries skips such directories without claiming them.
  public static boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
    if (packageJson == null) {
      return true;
    }
    if (packageJson.isValid() && packageJson.isDirectory()) {
      return true;
    }
    return false;
  }

  // Called by MyStartupActivity. Only node_modules directories that are direct children of content
  // roots are collected here.
  public void onProjectOpened() {
    NodeModulesDirsCollector collector = new NodeModulesDirsCollector();
    detectNodeModulesInContentRoots(collector);
    tryAddLibraries(collector.getTopLevelNodeModulesDirInfos());
  }

  // Does nothing if the project is already disposed when the read action runs.
  private void detectNodeModulesInContentRoots(@NotNull NodeModulesDirsCollector collector) {
    ReadAction.run(() -> {
      if (!myProject.isDisposed()) {
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(myProject).getContentRoots()) {
          VirtualFile nodeModulesDir = NodeModuleUtil.findChildNodeModulesDir(contentRoot);
          if (nodeModulesDir != null) {
            collector.add(nodeModulesDir);
          }
        }
      }
    });
  }

  // Walks up through ancestor node_modules directories while each one is still inside a content
  // root, and returns the outermost. Example: /p/node_modules/a/node_modules under content root /p
  // gives /p/node_modules. A start directory outside any content root gives null.
  @Nullable
  private VirtualFile findTopLevelNodeModulesDirInsideContentRoots(@Nullable VirtualFile nodeModulesDir) {
    VirtualFile result = null;
    while (nodeModulesDir != null && myFileIndex.getContentRootForFile(nodeModulesDir, false) != null) {
      result = nodeModulesDir;
      nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir);
    }
    return result;
  }

  // Filters and claims directories, then schedules one task that maps them to their libraries. It
  // returns early when nothing new is claimed.
  private void tryAddLibraries(@NotNull Collection<DirInfo> infos) {
    List<DirInfo> infosToProcess = new SmartList<>();
    for (DirInfo info : infos) {
      // Already-handled directories are skipped unless the info forces mappings to be re-added.
      if (!info.myForceAddMappings && myHandledNodeModulesDirs.contains(info.myNodeModulesDir)) {
        continue;
      }
      if (isForApplicationSourceCode(info.myNodeModulesDir)) {
        continue;
      }
      // The add is also the claim. Only the caller whose add succeeds processes the directory, but
      // a directory already in the set is still processed when myForceAddMappings is true.
      if (!myHandledNodeModulesDirs.add(info.myNodeModulesDir) && !info.myForceAddMappings) {
        continue;
      }
      infosToProcess.add(info);
    }
    if (infosToProcess.isEmpty()) {
      return;
    }
    // The reset makes the new snapshot include the directories just claimed. The task captures
    // this snapshot, so library names come from the state at scheduling time.
    resetSnapshot();
    NodeModulesLibrariesSnapshot snapshot = getOrCreateSnapshot();
    // The task runs in a write action and does nothing once the project is disposed.
    Runnable task = () -> WriteAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      // Opening the queue makes further tasks scheduled in unit test mode wait until this one
      // ends, so they are not run reentrantly.
      synchronized (myTestQueueLock) {
        myTestQueue = new ArrayList<>();
      }
      JSLibraryManager libraryManager = getLibraryManager();
      libraryManager.commitChanges(false);
      for (DirInfo dirInfo : infosToProcess) {
        VirtualFile nodeModulesDir = dirInfo.myNodeModulesDir;
        String libraryName = snapshot.findLibraryName(nodeModulesDir);
        // A directory with no library name stays claimed but gets no mappings.
        if (libraryName == null) {
          LOG.warn("No library name calculated for " + nodeModulesDir.getPath());
          continue;
        }
        List<VirtualFile> mappings = dirInfo.myMappings;
        // With no mappings, nothing is associated, but the attempt is still logged.
        if (!mappings.isEmpty()) {
          if (libraryManager.getLibraryByName(libraryName) == null) {
            LOG.warn("Cannot find library by name " + libraryName + ", " + nodeModulesDir.getPath());
            continue;
          }
          for (VirtualFile mapping : mappings) {
            libraryManager.getLibraryMappings().associate(mapping, libraryName, true);
          }
        }
        LOG.info("Associate " + libraryName + " with " + mappings);
      }
      // After the second commit, the queue is taken and set to null under the lock. The queued
      // tasks then run outside the lock, so each can open the queue again.
      libraryManager.commitChanges();
      List<Runnable> runnables;
      synchronized (myTestQueueLock) {
        runnables = new ArrayList<>(myTestQueue);
        myTestQueue = null;
      }
      for (Runnable runnable : runnables) {
        runnable.run();
      }
    });
    // In unit test mode, a task is queued if another task is running. Otherwise it runs at once on
    // the dispatch thread, is posted without waiting when only read access is held, and is waited
    // for in other cases.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      boolean done = false;
      synchronized (myTestQueueLock) {
        if (myTestQueue != null) {
          myTestQueue.add(task);
          done = true;
        }
      }
      if (!done) {
        if (ApplicationManager.getApplication().isDispatchThread()) {
          task.run();
        }
        else if (ApplicationManager.getApplication().isReadAccessAllowed()) {
          ApplicationManager.getApplication().invokeLater(task);
        }
        else {
          ApplicationManager.getApplication().invokeAndWait(task);
        }
      }
    }
    else {
      // Outside tests, the task is submitted as a transaction for the project.
      TransactionGuard.submitTransaction(myProject, task);
    }
  }

  // Builds a snapshot when none is stored. Threads racing here may each build one, but
  // compareAndSet keeps only the first, and the loop repeats if a reset clears it before the
  // re-read.
  @NotNull
  private NodeModulesLibrariesSnapshot getOrCreateSnapshot() {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    while (snapshot == null) {
      snapshot = new NodeModulesLibrariesSnapshot(myProject, myHandledNodeModulesDirs);
      mySnapshotRef.compareAndSet(null, snapshot);
      snapshot = mySnapshotRef.get();
    }
    return snapshot;
  }

  // Records the dependency data later compared in handlePackageJsonContentChanged. It also makes
  // removal of this package.json drop its node_modules library.
  public void setProvidedPackageJsonRoots(@NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    myDataByPackageJsonMap.put(packageJson, data);
  }

  // For a package.json file only, it notifies the file manager, passing whether any directory is
  // handled, then the update notifier and the listeners. Then it tries to add the node_modules
  // directory found for it.
  private void handleAddingPackageJson(@NotNull VirtualFile file) {
    if (!PackageJsonUtil.isPackageJsonFile(file)) {
      return;
    }

    myPackageJsonFileManager.onPackageJsonAdded(file, !myHandledNodeModulesDirs.isEmpty());
    myPackageJsonUpdateNotifier.onPackageJsonUpdated(file, myFileIndex);
    handleNodeModulesPackageJsonChange(file, NodeModulesPackageJsonListener.ChangeType.ADDED);

    VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(file);
    if (nodeModulesDir != null && nodeModulesDir.isValid()) {
      handleAddingNodeModulesDir(nodeModulesDir);
    }
  }

  // Every package.json removal is reported. The library is dropped only for files registered in
  // myDataByPackageJsonMap, and that entry is removed as well.
  private void handleRemovingPackageJson(@NotNull VirtualFile packageJson) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson)) {
      return;
    }

    myPackageJsonFileManager.onPackageJsonRemoved(packageJson);
    handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.REMOVED);
    if (myDataByPackageJsonMap.remove(packageJson) != null) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        LOG.info("Removing node_modules library as " + packageJson.getPath() + " removed");
        myHandledNodeModulesDirs.remove(nodeModulesDir);
        resetSnapshot();
        requestLibrariesUpdate();
      }
    }
  }

  // The snapshot is told about the edit if one exists. A library update is requested only for
  // registered files whose full dependency set changed, and the new data replaces the old.
  private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    if (!PackageJsonUtil.isPackageJsonFile(packageJson) || myProject.isDisposed()) {
      return;
    }

    myPackageJsonFileManager.onPackageJsonContentChanged(packageJson);
    myPackageJsonUpdateNotifier.onPackageJsonUpdated(packageJson, myFileIndex);
    handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.CONTENT_CHANGED);
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    if (snapshot != null) {
      snapshot.onPackageJsonFileChanged(packageJson);
    }
    PackageJsonData oldData = myDataByPackageJsonMap.get(packageJson);
    if (oldData != null) {
      PackageJsonData newData = PackageJsonUtil.getOrCreateData(packageJson);
      if (!newData.getAllDependencies().equals(oldData.getAllDependencies())) {
        LOG.info("Updating node_modules library as " + packageJson.getPath() + " changed");
        myDataByPackageJsonMap.put(packageJson, newData);
        requestLibrariesUpdate();
      }
    }
  }

  // Notifies listeners only when a package name can be inferred for the file. Each listener's
  // failure, including ProcessCanceledException, is logged, so later listeners still run.
  private void handleNodeModulesPackageJsonChange(VirtualFile packageJson, NodeModulesPackageJsonListener.ChangeType changeType) {
    String packageName = NodeModuleUtil.inferNodeModulePackageName(packageJson);
    if (packageName != null) {
      for (NodeModulesPackageJsonListener listener : myNodeModulesPackageJsonListeners) {
        try {
          listener.onPackageJsonChanged(packageName, packageJson, changeType);
        }
        catch (ProcessCanceledException e) {
          LOG.error("Listener " + listener + " invoked code, which threw ProcessCanceledException." +
                    "Listeners should not invoke long running operations on notification thread.", e);
        }
        catch (RuntimeException e) {
          LOG.error("Listener " + listener + " failed to process notification: " + e.getMessage(), e);
        }
      }
    }
  }

  // Ignores anything that is not a node_modules directory, or any event after project disposal.
  private void handleAddingNodeModulesDir(@NotNull VirtualFile file) {
    if (!isNodeModulesDir(file) || myProject.isDisposed()) {
      return;
    }
    tryAddNodeModulesDir(file);
  }

  // Lifts the directory to its outermost node_modules ancestor inside a content root. It adds that
  // directory only when it is in content, not in a library, and not itself a content root. The
  // forced flag re-associates mappings even when the directory is already handled.
  public void tryAddNodeModulesDir(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
    if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir) && !myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
      VirtualFile contentRoot = myFileIndex.getContentRootForFile(topLevelNodeModulesDir, false);
      if (contentRoot != null && !topLevelNodeModulesDir.equals(contentRoot)) {
        tryAddLibraries(Collections.singletonList(new DirInfo(topLevelNodeModulesDir, true)));
      }
    }
  }

  // The snapshot is reset and an update is requested only if the directory was actually handled.
  private void handleRemovingNodeModulesDir(@NotNull VirtualFile file) {
    if (!isNodeModulesDir(file)) {
      return;
    }

    if (myHandledNodeModulesDirs.remove(file)) {
      resetSnapshot();
      requestLibrariesUpdate();
    }
  }

  // The next getOrCreateSnapshot call rebuilds from the handled set.
  public void resetSnapshot() {
    mySnapshotRef.set(null);
  }

  public void requestLibrariesUpdate() {
    getLibraryManager().scheduleCommitChanges();
  }

  // Fetched once under a read action. A race may assign the field more than once.
  @NotNull
  private JSLibraryManager getLibraryManager() {
    JSLibraryManager libraryManager = myLibraryManager;
    if (libraryManager == null) {
      libraryManager = ReadAction.compute(() -> JSLibraryManager.getInstance(myProject));
      myLibraryManager = libraryManager;
    }
    return libraryManager;
  }

  // Checks against the cached content roots rather than querying the project each time.
  boolean isUnderContentRoots(@NotNull VirtualFile file) {
    return VfsUtilCore.isUnder(file, myContentRootsCachedValue.getValue());
  }

  // Acts only when a snapshot exists and maps the file to a library directory. A directory change
  // forces a rebuild and an update, while a plain file change only invalidates that directory's
  // roots.
  private void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    if (snapshot != null) {
      NodeModulesLibraryDirectory nodeModulesDir = snapshot.findNodeModulesDirectoryByTopLevelDependentFile(file);
      if (nodeModulesDir != null) {
        if (file.isDirectory()) {
          resetSnapshot();
          requestLibrariesUpdate();
        }
        else {
          nodeModulesDir.invalidateRoots();
        }
      }
    }
  }

  // Gathers candidate node_modules directories keyed by directory. The first info added for a
  // directory wins, and non-node_modules entries are ignored.
  private class NodeModulesDirsCollector {
    private final Map<VirtualFile, DirInfo> myInfos = new HashMap<>();

    /**
     * Uses explicit mappings without forcing.
     */
    public void add(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings) {
      add(new DirInfo(nodeModulesDir, mappings, false));
    }

    public void add(@NotNull VirtualFile nodeModulesDir) {
      add(new DirInfo(nodeModulesDir, false));
    }

    private void add(@NotNull DirInfo nodeModulesInfo) {
      VirtualFile nodeModulesDir = nodeModulesInfo.myNodeModulesDir;
      if (isNodeModulesDir(nodeModulesDir) && !myInfos.containsKey(nodeModulesDir)) {
        myInfos.put(nodeModulesDir, nodeModulesInfo);
      }
    }

    /**
     * Lifts each collected directory to its top-level node_modules inside a content root and drops
     * those that are content roots themselves. Directories that are in a library are logged but
     * still returned.
     */
    public Collection<DirInfo> getTopLevelNodeModulesDirInfos() {
      return ReadAction.compute(() -> {
        if (myProject.isDisposed()) {
          return Collections.emptyList();
        }
        // node_modules/lib/node_modules case
        Set<VirtualFile> topLevelNodeModulesDirs = new HashSet<>();
        Set<VirtualFile> libraryDirsToWarn = new HashSet<>();
        for (DirInfo info : myInfos.values()) {
          VirtualFile nodeModulesDir = info.myNodeModulesDir;
          VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
          if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir)) {
            VirtualFile contentRoot = myFileIndex.getContentRootForFile(topLevelNodeModulesDir, false);
            if (!topLevelNodeModulesDir.equals(contentRoot)) {
              topLevelNodeModulesDirs.add(topLevelNodeModulesDir);
            }
            if (myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
              libraryDirsToWarn.add(topLevelNodeModulesDir);
            }
          }
        }
        for (VirtualFile libraryDir : libraryDirsToWarn) {
          LOG.info("A library contains " + libraryDir);
        }
        // A top-level directory that was not collected itself gets a fresh, unforced info that
        // maps its parent.
        return ContainerUtil.map2List(topLevelNodeModulesDirs, t -> {
          DirInfo info = myInfos.get(t);
          return info != null ? info : new DirInfo(t, false);
        });
      });
    }
  }

  // One candidate directory, the files to associate with its library, and whether to process it
  // even when already handled.
  private static class DirInfo {
    private final VirtualFile myNodeModulesDir;
    private final List<VirtualFile> myMappings;
    private final boolean myForceAddMappings;

    DirInfo(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = mappings;
      myForceAddMappings = forceAddMappings;
    }

    /**
     * Maps the parent directory. The list is empty when there is no parent.
     */
    DirInfo(@NotNull VirtualFile nodeModulesDir, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = ContainerUtil.createMaybeSingletonList(nodeModulesDir.getParent());
      myForceAddMappings = forceAddMappings;
    }
  }

  // A rename is treated as a removal before the change and an addition after it, for both
  // package.json files and node_modules directories. Moves follow the same before and after
  // pattern.
  private class PackageJsonListener implements VirtualFileListener {
    @Override
    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName()) &&
          !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleRemovingPackageJson(event.getFile());
        handleRemovingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName()) &&
          !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleAddingPackageJson(event.getFile());
        handleAddingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
      handlePackageJsonContentChanged(event.getFile());
    }

    /**
     * A created types directory also triggers a library update, and a created node_modules
     * directory is tried directly.
     */
    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      if (myProject.isDisposed()) {
        return;
      }
      VirtualFile file = event.getFile();
      onFileCreatedOrDeleted(file);
      handleAddingPackageJson(file);
      if (NodeModuleUtil.isTypesDir(file)) {
        requestLibrariesUpdate();
      }
      if (isNodeModulesDir(file)) {
        tryAddNodeModulesDir(file);
      }
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
      onFileCreatedOrDeleted(event.getFile());
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    @Override
    public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      handleAddingPackageJson(event.getFile());
      handleAddingNodeModulesDir(event.getFile());
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      handleAddingPackageJson(event.getFile());
      handleAddingNodeModulesDir(event.getFile());
    }
  }

  // Dumb-aware, so the scan can run while indexing is still in progress.
  static class MyStartupActivity implements StartupActivity.DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
      getInstance(project).onProjectOpened();
    }
  }
}
