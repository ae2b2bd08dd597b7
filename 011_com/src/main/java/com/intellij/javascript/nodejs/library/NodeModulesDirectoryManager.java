/*
 * Tracks the node_modules directories of a project and turns each accepted one into a JavaScript
 * library, keeping that set in step with file system and project model changes. Directories arrive
 * through the public add methods, through loadState, or through VFS events caught by the async
 * file listener. Each accepted directory goes into a concurrent set, a lazily built snapshot of
 * library directories is rebuilt from that set, and then either workspace model entities are
 * updated or library manager commits are issued, depending on shouldUseWorkspaceModel. Additions,
 * removals and dependency changes of package.json files go through the package.json file manager,
 * the registered listeners and library updates. Content root and exclude changes in the workspace
 * model trigger a delayed rootsChanged pass that drops directories that no longer qualify.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.JsEntityHelperKt;
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesEntityUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.roots.AdditionalLibraryRootsListener;
import com.intellij.openapi.roots.ContentIteratorEx;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Alarm;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.roots.StandardContributorsKt;
import com.intellij.workspaceModel.ide.WorkspaceModelChangeListener;
import com.intellij.workspaceModel.ide.WorkspaceModelTopics;
import com.intellij.workspaceModel.storage.VersionedStorageChange;
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity;
import com.intellij.workspaceModel.storage.bridgeEntities.ExcludeUrlEntity;
import com.intellij.workspaceModel.storage.bridgeEntities.RootsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent project component whose state lists the handled directories, each with the
 * enabled-outside-of-content-roots flag computed in getState.
 */
@State(name = "NodeModulesDirectoryManager", storages = @Storage("$CACHE_FILE$"))
public final class NodeModulesDirectoryManager implements PersistentStateComponent<NodeModulesDirectoryManagerState>, Disposable {

  static final Logger LOG = Logger.getInstance(NodeModulesDirectoryManager.class);

  private final @NotNull Project myProject;
  /**
   * Directories currently treated as libraries. It is concurrent because rootsChanged and
   * createLibrary can run on pooled threads while VFS handlers add and remove entries.
   */
  private final Set<VirtualFile> myHandledNodeModulesDirs = ContainerUtil.newConcurrentSet();
  /**
   * Options recorded when a directory is first added or loaded from state. rootsChanged reads it
   * to keep directories enabled outside of content roots. Removing a directory from the handled
   * set does not remove its entry here.
   */
  private final Map<VirtualFile, Options> myNodeModulesDirsToOptions = new ConcurrentHashMap<>();
  /**
   * Content roots as an immutable set, recomputed after the ProjectRootManager modification count
   * changes.
   */
  private final CachedValue<Set<VirtualFile>> myContentRootsCachedValue;
  /**
   * A null value means the snapshot is stale. getOrCreateSnapshot rebuilds it on demand and
   * resetSnapshot clears it.
   */
  private final AtomicReference<NodeModulesLibrariesSnapshot> mySnapshotRef = new AtomicReference<>();
  /**
   * Holds package.json data supplied through setProvidedPackageJsonRoots. Only files present here
   * trigger library updates on a dependency change or on removal.
   */
  private final Map<VirtualFile, PackageJsonData> myDataByPackageJsonMap = new ConcurrentHashMap<>();
  final ProjectFileIndex myFileIndex;
  private final PackageJsonFileManager myPackageJsonFileManager;
  private final List<NodeModulesPackageJsonListener> myNodeModulesPackageJsonListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * Incremented on every listener notification, through the listener the constructor registers for
   * non-default projects.
   */
  private final SimpleModificationTracker myNodeModulesDirChangeTracker = new SimpleModificationTracker();
  /**
   * Not final, because getLibraryManager fills it on first use.
   */
  private JSLibraryManager myLibraryManager;
  private final NodeModulesDirectoryChecker myDirectoryChecker = new NodeModulesDirectoryChecker();
  /**
   * Holds the options of directories passed to doAddNodeModulesDirs in this session, whether or
   * not they were new. getState takes the saved flag from here. Keys are weak, so entries can
   * vanish once a VirtualFile is no longer referenced elsewhere.
   */
  private final Map<VirtualFile, Options> myAddedInCurrentSessionNodeModulesMap =
    ContainerUtil.createConcurrentWeakMap();
  /**
   * When false, canAddNodeModulesDir rejects every directory, including ones enabled outside of
   * content roots.
   */
  private final boolean myJsAwareProject;
  /**
   * Runs requestLibraryEntityUpdate on every valid library directory. Requests go through a
   * pooled-thread alarm with a 300 ms delay. It is used by requestLibrariesUpdate in workspace
   * model mode.
   */
  private final NodeModulesRequestMerger myAllLibraryEntitiesUpdateRequestMerger;

  public NodeModulesDirectoryManager(@NotNull Project project) {
    myProject = project;

    myFileIndex = ProjectFileIndex.getInstance(myProject);

    myPackageJsonFileManager = PackageJsonFileManager.getInstance(myProject);

    myContentRootsCachedValue = createContentRootsCachedValue(myProject);

    // The default project gets no roots-change handling, no VFS listener and no tracker listener.
    if (!myProject.isDefault()) {
      // Workspace model events do not call rootsChanged directly. They go through a merger built
      // on a pooled-thread alarm with a 100 ms delay.
      NodeModulesRequestMerger rootsChangedMerger =
        new NodeModulesRequestMerger(this, Alarm.ThreadToUse.POOLED_THREAD, 100,
                                     () -> rootsChanged());
      myProject.getMessageBus().connect(this).subscribe(WorkspaceModelTopics.CHANGED, new WorkspaceModelChangeListener() {
        @Override
        public void changed(@NotNull VersionedStorageChange event) {
          // Any content root change at all is enough to request a pass.
          if (!event.getChanges(ContentRootEntity.class).isEmpty()) {
            rootsChangedMerger.request();
          }

          // For a removed exclude entity the new entity is null, so the old one is used. The
          // change only counts when that entity is attached to a content root.
          if (event.getChanges(ExcludeUrlEntity.class).stream().map(
            o -> o.getNewEntity() == null ? o.getOldEntity() : o.getNewEntity())
            .filter(Objects::nonNull).map(o -> RootsKt.getContentRoot(o)).anyMatch(Objects::nonNull)) {
            rootsChangedMerger.request();
          }
        }
      });

      VirtualFileManager.getInstance().addAsyncFileListener(new MyFileListener(), this);

      // Registered with a null disposable, so it stays for the manager's whole lifetime.
      addNodeModulesPackageJsonListener((pkgName, file, modType) -> myNodeModulesDirChangeTracker.incModificationCount(), null);
    }

    myJsAwareProject = !isIdeaProject(project);


    // Created for the default project as well, since it sits outside the isDefault branch.
    myAllLibraryEntitiesUpdateRequestMerger = new NodeModulesRequestMerger(this, Alarm.ThreadToUse.POOLED_THREAD, 300, () -> {
      for (@NotNull NodeModulesLibraryDirectory libraryDir : buildNodeModulesDirectories()) {
        libraryDir.requestLibraryEntityUpdate();
      }
    });
  }

  /**
   * True when a module with exactly this name exists in the project. The constructor stores the
   * negation in myJsAwareProject.
   */
  public static boolean isIdeaProject(@NotNull Project project) {
    return ModuleManager.getInstance(project).findModuleByName("intellij.idea.community.main") != null;
  }

  /**
   * The provider copies the content roots under a read action and returns an empty set once the
   * project is disposed. ProjectRootManager is the dependency, so any roots change invalidates the
   * cached copy.
   */
  private static @NotNull CachedValue<Set<VirtualFile>> createContentRootsCachedValue(@NotNull Project project) {
    CachedValue<Set<VirtualFile>> value = CachedValuesManager.getManager(project).createCachedValue(() -> {
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) return Collections.emptySet();
        return ImmutableSet.copyOf(ProjectRootManager.getInstance(project).getContentRoots());
      });
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
    return value;
  }

  /**
   * Re-checks every handled directory against the current roots. Candidates are collected inside a
   * read action, and the set is changed only after that action ends. Then the snapshot is reset
   * and either the workspace entities are removed or a library commit is scheduled. Example: if
   * /p/sub becomes excluded, /p/sub/node_modules is removed with the reason "under excluded
   * roots".
   */
  private void rootsChanged() {
    myPackageJsonFileManager.rootsChanged();

    List<Pair<VirtualFile, String>> nodeModulesForRemovalWithReason = ReadAction.compute(() -> {
      if (myProject.isDisposed()) return List.of();

      Set<VirtualFile> excluded = collectProjectModelExcludeRoots();

      SmartList<Pair<VirtualFile, String>> toRemove = new SmartList<>();
      // The checks run in order: an invalid directory; a directory enabled outside of content
      // roots, which is kept even with no content root; no content root; the directory is itself a
      // content root; an excluded parent or module exclude root.
      for (VirtualFile dir : myHandledNodeModulesDirs) {
        if (!dir.isValid()) {
          toRemove.add(Pair.create(dir, "invalid directory"));
          continue;
        }

        VirtualFile contentRoot = JSLibraryUtil.getContentRootForFile(myFileIndex, dir);
        Options options = myNodeModulesDirsToOptions.get(dir);

        // directories added as enabled outside of content roots are kept as is
        if (options != null && options.isEnabledOutsideOfContentRoots()) {
          continue;
        }

        if (contentRoot == null) {
          toRemove.add(Pair.create(dir, "out of content roots"));
          continue;
        }

        if (dir.equals(contentRoot)) {
          toRemove.add(Pair.create(dir, "no library if node_modules is a content root"));
          continue;
        }

        VirtualFile parent = dir.getParent();
        // The parent is tested through the file index, and the directory itself against the module
        // exclude roots gathered at the start of the pass.
        if ((parent != null && myFileIndex.isExcluded(parent)) || excluded.contains(dir)) {
          toRemove.add(Pair.create(dir, "under excluded roots"));
        }
      }
      return toRemove;
    });
    if (!nodeModulesForRemovalWithReason.isEmpty()) {
      for (Pair<VirtualFile, String> info : nodeModulesForRemovalWithReason) {
        myHandledNodeModulesDirs.remove(info.first);
        LOG.info("Removed " + info.first.getPath() + ": " + info.second);
      }
      resetSnapshot();
      if (shouldUseWorkspaceModel()) {
        JsEntityHelperKt.removeNodeModules(myProject, ContainerUtil.mapNotNull(nodeModulesForRemovalWithReason, pair -> pair.getFirst()));
      }
      else {
        // In unit test mode the commit is deferred to the event thread through invokeLater and is
        // dropped if the project is disposed first.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          ApplicationManager.getApplication().invokeLater(
            () -> requestLibrariesUpdate(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED),
            myProject.getDisposed()
          );
        }
        else {
          requestLibrariesUpdate(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
        }
      }
    }
  }

  /**
   * Returns the union of the exclude roots declared by every module. rootsChanged uses it to test
   * the directory itself, alongside the file index check on its parent.
   */
  private @NotNull Set<VirtualFile> collectProjectModelExcludeRoots() {
    Set<VirtualFile> dirs = new HashSet<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(myProject).getModules()) {
      ContainerUtil.addAll(dirs, ModuleRootManager.getInstance(module).getExcludeRoots());
    }
    return dirs;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    return myDirectoryChecker.isForApplicationSourceCode(nodeModulesDir);
  }

  public @NotNull ModificationTracker getNodeModulesDirChangeTracker() {
    return myNodeModulesDirChangeTracker;
  }

  public @Nullable <T> T computeFileIndexExtensionPreventingRecursion(@NotNull ThrowableComputable<T, RuntimeException> computation) {
    // The recursion guard is a project service keyed by this class, so nested calls made for this
    // manager are guarded together.
    FileIndexExtensionRecursionGuard guard = myProject.getService(FileIndexExtensionRecursionGuard.class);
    return guard.computeFileIndexExtensionPreventingRecursion(NodeModulesDirectoryManager.class, computation);
  }

  public static @NotNull NodeModulesDirectoryManager getInstance(@NotNull Project project) {
    return project.getService(NodeModulesDirectoryManager.class);
  }

  @Override
  public @NotNull NodeModulesDirectoryManagerState getState() {
    // Each handled directory is saved. The flag comes only from the session map; a directory
    // missing from it is saved with Options.DEFAULT, which is false.
    return NodeModulesDirectoryManagerState.getState(myHandledNodeModulesDirs, nodeModulesDir ->
      ObjectUtils.notNull(myAddedInCurrentSessionNodeModulesMap.get(nodeModulesDir), Options.DEFAULT).isEnabledOutsideOfContentRoots()
    );
  }

  @Override
  public void loadState(@NotNull NodeModulesDirectoryManagerState state) {
    // Replaces both the handled set and the options map wholesale with the loaded content.
    Map<VirtualFile, Options> map = NodeModulesDirectoryManagerState.convertStateToMap(state);
    myHandledNodeModulesDirs.clear();
    myHandledNodeModulesDirs.addAll(map.keySet());

    myNodeModulesDirsToOptions.clear();
    myNodeModulesDirsToOptions.putAll(map);
  }

  /**
   * Adds a listener for package.json and node_modules directory changes.
   *
   * @param listener   listener
   * @param disposable parent disposable to remove listener automatically
   */
  public void addNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener, @Nullable Disposable disposable) {
    // The list is copy-on-write, so invokeListeners can iterate it while listeners are added or
    // removed.
    myNodeModulesPackageJsonListeners.add(listener);
    if (disposable != null) {
      // The wrapper disposable removes the listener when the parent disposable is disposed.
      Disposer.register(disposable, new Disposable() {
        @Override
        public void dispose() {
          removeNodeModulesPackageJsonListener(listener);
        }
      });
    }
  }


  /**
   * Removes a listener for package.json and node_modules directory changes.
   *
   * @param listener listener
   */
  public void removeNodeModulesPackageJsonListener(@NotNull NodeModulesPackageJsonListener listener) {
    myNodeModulesPackageJsonListeners.remove(listener);
  }

  @Deprecated(forRemoval = true)
  public @NotNull List<NodeModulesLibraryDirectory> getNodeModulesDirectories() {
    // The snapshot may still hold directories deleted since it was built, so validity is checked
    // on every call.
    return ContainerUtil.filter(getOrCreateSnapshot().getLibraryDirs(), dir -> dir.getNodeModulesDir().isValid());
  }

  @NotNull
  List<NodeModulesLibraryDirectory> buildNodeModulesDirectories() {
    // Same filtering as the deprecated public method. The workspace update merger uses this list.
    return ContainerUtil.filter(getOrCreateSnapshot().getLibraryDirs(), dir -> dir.getNodeModulesDir().isValid());
  }

  public @NotNull List<VirtualFile> getNodeModulesDirs() {
    // A live filtered copy of the handled set that leaves out directories deleted since they were
    // added.
    return ContainerUtil.filter(myHandledNodeModulesDirs, dir -> dir.isValid());
  }

  public boolean isNodeModulesLibraryDirWithMappings(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory dir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    // True only for a directory in the current snapshot that is not application source code and
    // whose library name has at least one mapping.
    return dir != null && !dir.isForApplicationSourceCode() && isLibraryWithMappings(dir);
  }

  public boolean isLibraryWithMappings(@NotNull NodeModulesLibraryDirectory libraryDirectory) {
    JSLibraryMappings mappings = getLibraryMappings();
    return !mappings.getMappingsByLibraryName(libraryDirectory.getLibraryName()).isEmpty();
  }

  private @NotNull JSLibraryMappings getLibraryMappings() {
    // The cast requires the manager's mappings to be JSLibraryMappings; any other type throws
    // ClassCastException.
    return (JSLibraryMappings)getLibraryManager().getLibraryMappings();
  }

  @Contract("null -> false")
  public static boolean isNodeModulesDir(@Nullable VirtualFile dir) {
    // Needs a directory whose name matches exactly and case-sensitively. Files named node_modules
    // do not count.
    return dir != null && dir.isDirectory() && isNodeModulesDirName(dir.getNameSequence());
  }

  public static boolean isNodeModulesDirName(@Nullable CharSequence fileName) {
    return fileName != null && StringUtil.equals("node_modules", fileName);
  }

  /**
   * Walks upward from the given directory. While the current directory is inside a content root it
   * is remembered, and the walk moves to the ancestor that NodeModuleSearchUtil returns. The last
   * remembered directory is returned, or null if the starting directory is outside every content
   * root.
   */
  private @Nullable VirtualFile findTopLevelNodeModulesDirInsideContentRoots(@Nullable VirtualFile nodeModulesDir) {
    VirtualFile result = null;
    while (nodeModulesDir != null && myFileIndex.getContentRootForFile(nodeModulesDir, false) != null) {
      result = nodeModulesDir;
      nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir);
    }
    return result;
  }

  /**
   * Every input goes into the session map, even ones already handled, so getState saves their
   * flag. Only directories new to the handled set go further. Duplicates in the input fail the set
   * add after the first one.
   */
  private void doAddNodeModulesDirs(@NotNull List<VirtualFile> nodeModulesDirs, @NotNull Options options) {
    List<VirtualFile> dirsToProcess = new SmartList<>();
    for (VirtualFile nodeModulesDir : nodeModulesDirs) {
      myAddedInCurrentSessionNodeModulesMap.put(nodeModulesDir, options);
      if (myHandledNodeModulesDirs.add(nodeModulesDir)) {
        myNodeModulesDirsToOptions.put(nodeModulesDir, options);
        dirsToProcess.add(nodeModulesDir);
      }
    }
    if (dirsToProcess.isEmpty()) {
      return;
    }
    // Exclude entities are added synchronously, before library creation starts.
    if (shouldUseWorkspaceModel()) {
      JsEntityHelperKt.addExcludeEntities(myProject, dirsToProcess);
    }
    Application application = ApplicationManager.getApplication();
    // Outside unit test mode, a caller on the dispatch thread or holding read access hands
    // createLibrary to a pooled thread. Otherwise it runs inline.
    if (!application.isUnitTestMode() && (application.isDispatchThread() || application.isReadAccessAllowed())) {
      application.executeOnPooledThread(() -> createLibrary(dirsToProcess));
    }
    else {
      createLibrary(dirsToProcess);
    }

    // Listeners are notified right after createLibrary is started. In the pooled case they can
    // therefore be notified before the library exists.
    for (VirtualFile nodeModulesDir : dirsToProcess) {
      notifyNodeModulesDirectoryChanged(nodeModulesDir, NodeModulesPackageJsonListener.ChangeType.ADDED);
    }
  }

  /**
   * Resets the snapshot first, so the rebuilt one contains the newly handled directories.
   * getLibrary is called on each found directory before the write action so the libraries are
   * built outside it. Inside the write action the changes are committed before association, so
   * associate can find each library by name.
   */
  private void createLibrary(@NotNull List<VirtualFile> nodeModulesDirs) {
    resetSnapshot();
    NodeModulesLibrariesSnapshot snapshot = getOrCreateSnapshot();
    // Directories the snapshot does not recognise are silently dropped here; the write action
    // later logs them as having no library name.
    List<NodeModulesLibraryDirectory> libraryDirectories = ContainerUtil.mapNotNull(nodeModulesDirs, snapshot::findLibraryDir);
    for (NodeModulesLibraryDirectory libraryDirectory : libraryDirectories) {
      libraryDirectory.getLibrary();
    }
    if (shouldUseWorkspaceModel()) {
      JsEntityHelperKt.addLibraryEntities(myProject, libraryDirectories);
    }
    NodeModulesEntityUtil.INSTANCE.invokeUnderWriteAction(myProject, () -> {
      // The write action can run after disposal, so the project is checked inside it.
      if (myProject.isDisposed()) return;
      JSLibraryManager libraryManager = getLibraryManager();
      libraryManager.commitChanges(null);

      for (VirtualFile nodeModulesDir : nodeModulesDirs) {
        String libraryName = snapshot.findLibraryName(nodeModulesDir);
        if (libraryName == null) {
          LOG.warn("No library name calculated for " + nodeModulesDir.getPath());
          continue;
        }

        // the library is associated with the directory containing node_modules
        List<VirtualFile> mappings = ContainerUtil.createMaybeSingletonList(nodeModulesDir.getParent());
        if (!mappings.isEmpty()) {
          // A library missing from the manager even after the commit is logged, and its
          // association is skipped.
          if (libraryManager.getLibraryByName(libraryName) == null) {
            LOG.warn("Cannot find library by name " + libraryName + ", " + nodeModulesDir.getPath());
            continue;
          }

          for (VirtualFile context : mappings) {
            libraryManager.getLibraryMappings().associate(context, libraryName, true);
          }

        }

        LOG.info("Associate " + libraryName + " with " + mappings);
      }

      // In the legacy path the mappings are committed with a reason listing every path, and the
      // directories are reported as new library roots with no old roots.
      if (!shouldUseWorkspaceModel()) {
        String addedNodeModulesPaths = StringUtil.join(ContainerUtil.map(nodeModulesDirs, dir -> dir.getPath()), ",");
        libraryManager.commitChangesWithReason(
          RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED,
          "adding " + nodeModulesDirs.size() +
          " " +
          StringUtil.pluralize("library", nodeModulesDirs.size()) +
          ": " +
          addedNodeModulesPaths
        );

        // Every added directory is reported. The list is never empty, since the sole caller
        // returns early on an empty list.
        AdditionalLibraryRootsListener.fireAdditionalLibraryChanged(
          myProject,
          "node_modules",
          nodeModulesDirs,
          List.of(),
          "node_modules"
        );
      }
    });
  }

  @NotNull
  private NodeModulesLibrariesSnapshot getOrCreateSnapshot() {
    NodeModulesLibrariesSnapshot snapshot;
    while ((snapshot = mySnapshotRef.get()) == null) {
      // The snapshot captures the handled set and the valid package.json files as they are at this
      // moment.
      snapshot = new NodeModulesLibrariesSnapshot(this, myHandledNodeModulesDirs, myPackageJsonFileManager.getValidPackageJsonFiles());
      mySnapshotRef.compareAndSet(null, snapshot);
    }
    return snapshot;
  }

  private void resetSnapshot() {
    mySnapshotRef.set(null);
  }

  /**
   * Registers data whose dependencies are later compared on content change. Removing the file also
   * removes this entry and triggers a library update.
   */
  public void setProvidedPackageJsonRoots(@NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    myDataByPackageJsonMap.put(packageJson, data);
  }

  /**
   * The order is: the package.json manager first, then the listeners, then the library add or
   * update.
   */
  private void handleAddingPackageJson(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      myPackageJsonFileManager.onPackageJsonAdded(packageJson);

      handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.ADDED);

      addOrUpdateLibraryByPackageJson(packageJson);
    }
  }

  private void addOrUpdateLibraryByPackageJson(@NotNull VirtualFile packageJson) {
    // Looks up the node_modules directory for the package.json through NodeModuleUtil. An invalid
    // directory is ignored.
    VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
    if (nodeModulesDir != null && nodeModulesDir.isValid()) {
      addOrUpdateLibrary(nodeModulesDir);
    }
  }

  /**
   * A directory unknown to the snapshot takes the full add path, so canAddNodeModulesDir still
   * applies. A known one only refreshes its entity, or all libraries in legacy mode.
   */
  private void addOrUpdateLibrary(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory libraryDir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    if (libraryDir == null) {
      addNodeModulesDir(nodeModulesDir);
    }
    else {
      if (shouldUseWorkspaceModel()) {
        libraryDir.requestLibraryEntityUpdate();
      }
      else {
        requestLibrariesUpdate();
      }
    }
  }

  private void handleRemovingPackageJson(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      doRemovePackageJson(packageJson, null);
    }
  }

  /**
   * The library is touched only if the package.json had provided data. For a move, the file
   * already sits at its new place, so the child node_modules of the old parent is used. In
   * workspace mode the directory stays handled and only its entity is refreshed. In legacy mode it
   * is dropped and a total rescan is scheduled.
   */
  private void doRemovePackageJson(@NotNull VirtualFile packageJson,
                                   @Nullable VirtualFile packageJsonParent/*is not null only in case of PackageJson file was moved*/) {
    myPackageJsonFileManager.onPackageJsonRemoved(packageJson);
    handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.REMOVED);

    if (myDataByPackageJsonMap.remove(packageJson) != null) {
      VirtualFile nodeModulesDir =
        packageJsonParent != null ? NodeModuleUtil.findChildNodeModulesDir(packageJsonParent) : NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        LOG.info("Removing node_modules library as " + packageJson.getPath() + " removed");
        if (shouldUseWorkspaceModel()) {
          NodeModulesLibraryDirectory libraryDir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
          if (libraryDir != null) {
            libraryDir.requestLibraryEntityUpdate();
          }
        }
        else {
          myHandledNodeModulesDirs.remove(nodeModulesDir);
          resetSnapshot();
          requestLibrariesUpdate(RootsChangeRescanningInfo.TOTAL_RESCAN);
        }
      }
    }
  }

  /**
   * A disposed project is skipped, because the handlers below use project services.
   */
  private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson) && !myProject.isDisposed()) {
      myPackageJsonFileManager.onPackageJsonContentChanged(packageJson);

      handleNodeModulesPackageJsonChange(packageJson, NodeModulesPackageJsonListener.ChangeType.CONTENT_CHANGED);

      // Only an existing snapshot is told about the change; none is built here.
      NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
      if (snapshot != null) {
        snapshot.onPackageJsonFileChanged(packageJson);
      }

      PackageJsonData oldData = myDataByPackageJsonMap.get(packageJson);
      if (oldData != null) {
        PackageJsonData newData = PackageJsonData.getOrCreate(packageJson);
        // Only a change in the dependency set updates the library. The stored data is replaced
        // first, so the next edit is compared against the new dependencies.
        if (!newData.getAllDependencies().equals(oldData.getAllDependencies())) {
          LOG.info("Updating node_modules library as " + packageJson.getPath() + " changed");

          myDataByPackageJsonMap.put(packageJson, newData);
          addOrUpdateLibraryByPackageJson(packageJson);
        }
      }
    }
  }

  private void handleNodeModulesPackageJsonChange(VirtualFile packageJson, NodeModulesPackageJsonListener.ChangeType changeType) {
    // Listeners are notified only when a package name can be inferred from the file.
    String packageName = NodeModuleUtil.inferNodeModulePackageName(packageJson);
    if (packageName != null) {
      invokeListeners(listener -> listener.onPackageJsonChanged(packageName, packageJson, changeType));
    }
  }

  private void notifyNodeModulesDirectoryChanged(@NotNull VirtualFile nodeModules, @NotNull NodeModulesPackageJsonListener.ChangeType changeType) {
    invokeListeners(listener -> listener.onNodeModulesDirectoryChanged(nodeModules, changeType));
  }

  /**
   * Each listener is isolated. ProcessCanceledException and other runtime exceptions are logged as
   * errors and the loop goes on to the next listener. Errors that are not RuntimeException still
   * propagate.
   */
  private void invokeListeners(Consumer<NodeModulesPackageJsonListener> listenerInvoker) {
    for (NodeModulesPackageJsonListener listener : myNodeModulesPackageJsonListeners) {
      try {
        listenerInvoker.accept(listener);
      }
      catch (ProcessCanceledException ex) {
        LOG.error("Listener " + listener
                  +
                  " invoked code, which threw ProcessCanceledException.Listeners should not invoke long running operations on notification thread.",
                  ex);
      }
      catch (RuntimeException ex) {
        LOG.error("Listener " + listener + " failed to process notification: " + ex.getMessage(), ex);
      }
    }
  }

  private void handleAddingNodeModulesDir(@NotNull VirtualFile file) {
    // Non-node_modules files and disposed projects are ignored, so callers can pass any created or
    // renamed file.
    if (isNodeModulesDir(file) && !myProject.isDisposed()) {
      addNodeModulesDir(file);
    }
  }

  public void addNodeModulesDir(@NotNull VirtualFile nodeModulesDir) {
    // Single-directory form using Options.DEFAULT, so the content-root checks apply.
    addNodeModulesDirs(List.of(nodeModulesDir));
  }

  public void addNodeModulesDirs(@NotNull List<VirtualFile> nodeModulesDirs) {
    addNodeModulesDirs(nodeModulesDirs, Options.DEFAULT);
  }

  public void addNodeModulesDirs(@NotNull List<VirtualFile> nodeModulesDirs, @NotNull Options options) {
    // Each directory is filtered with the same options that are then stored for it.
    List<VirtualFile> filtered = ContainerUtil.filter(nodeModulesDirs, dir -> canAddNodeModulesDir(dir, options));
    doAddNodeModulesDirs(filtered, options);
  }

  public boolean canAddNodeModulesDir(@NotNull VirtualFile nodeModulesDir) {
    return canAddNodeModulesDir(nodeModulesDir, Options.DEFAULT);
  }

  /**
   * Invalid directories are rejected. With enabled-outside-of-content-roots only myJsAwareProject
   * decides. Otherwise the directory must be the top-level result of the upward walk, in content
   * and not in a library; it also needs a content root other than itself, a JS-aware project, and
   * must not be application source code. Example: with /p a content root, /p/node_modules passes
   * the root check because its content root /p differs from it.
   */
  public boolean canAddNodeModulesDir(@NotNull VirtualFile nodeModulesDir, @NotNull Options options) {
    if (!nodeModulesDir.isValid()) {
      return false;
    }

    if (options.isEnabledOutsideOfContentRoots()) {
      return myJsAwareProject;
    }

    VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);

    // A nested node_modules whose upward walk ends at an outer directory inside content roots
    // fails here, because the walk's result is that outer directory and not the one passed in.
    if (!(topLevelNodeModulesDir != null && nodeModulesDir.equals(topLevelNodeModulesDir) && myFileIndex.isInContent(nodeModulesDir) &&
          !myFileIndex.isInLibrary(nodeModulesDir))) {
      return false;
    }

    VirtualFile contentRoot = myFileIndex.getContentRootForFile(nodeModulesDir, false);
    return contentRoot != null &&
           myJsAwareProject &&
           // a node_modules directory that is itself a content root is not added
           !topLevelNodeModulesDir.equals(contentRoot) &&
           !myDirectoryChecker.isForApplicationSourceCode(nodeModulesDir);
  }

  public boolean isAdded(@NotNull VirtualFile nodeModulesDir) {
    return myHandledNodeModulesDirs.contains(nodeModulesDir);
  }

  /**
   * The given file can be anything deleted, moved or renamed. Every handled directory at or under
   * it is removed, along with any handled directory that has become invalid. Listeners get REMOVED
   * only after the snapshot reset and the library update.
   */
  private void handleRemovingNodeModulesDir(@NotNull VirtualFile dir) {
    SmartList<Pair<VirtualFile, String>> toRemove = new SmartList<>();
    for (VirtualFile nodeModulesDir : myHandledNodeModulesDirs) {
      if (!nodeModulesDir.isValid()) {
        toRemove.add(Pair.create(nodeModulesDir, "invalid directory"));
        continue;
      }

      // The check is not strict, so a removed file that is itself a handled directory also
      // matches.
      if (VfsUtilCore.isAncestor(dir, nodeModulesDir, false)) {
        toRemove.add(Pair.create(nodeModulesDir, "ancestor removed"));
      }
    }

    if (!toRemove.isEmpty()) {
      for (Pair<VirtualFile, String> pair : toRemove) {
        myHandledNodeModulesDirs.remove(pair.first);
        LOG.info("Removing " + pair.first + ": " + pair.second);
      }
      resetSnapshot();
      if (shouldUseWorkspaceModel()) {
        JsEntityHelperKt.removeNodeModules(myProject, ContainerUtil.map(toRemove, pair -> pair.first));
      }
      else {
        requestLibrariesUpdate(RootsChangeRescanningInfo.TOTAL_RESCAN);
      }
      for (Pair<VirtualFile, String> pair : toRemove) {
        notifyNodeModulesDirectoryChanged(pair.first, NodeModulesPackageJsonListener.ChangeType.REMOVED);
      }
    }
  }

  /**
   * Only schedules a commit on the library manager; the rescan mode decides how much is
   * re-indexed.
   */
  private void requestLibrariesUpdate(@NotNull RootsChangeRescanningInfo info) {
    getLibraryManager().scheduleCommitChanges(info);
  }

  /**
   * In workspace mode the entity updates for all directories are merged through the 300 ms merger.
   * In legacy mode the snapshot is dropped and a commit is scheduled.
   */
  public void requestLibrariesUpdate() {
    if (shouldUseWorkspaceModel()) {
      myAllLibraryEntitiesUpdateRequestMerger.request();
    }
    else {
      resetSnapshot();
      requestLibrariesUpdate(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
    }
  }

  private @NotNull JSLibraryManager getLibraryManager() {
    // Fetched under a read action on first use. The field is not synchronized, so racing callers
    // only repeat the lookup.
    JSLibraryManager libraryManager = myLibraryManager;
    if (libraryManager == null) {
      myLibraryManager = libraryManager = ReadAction.compute(() -> JSLibraryManager.getInstance(myProject));
    }
    return libraryManager;
  }

  public boolean isUnderContentRoots(@NotNull VirtualFile file) {
    // True when the file is at or under any cached content root.
    return VfsUtilCore.isUnder(file, myContentRootsCachedValue.getValue());
  }

  @Override
  public void dispose() {

  }

  private @Nullable NodeModulesLibraryDirectory findUpNodeModules(@Nullable VirtualFile file) {
    // Uses only an existing snapshot and never builds one. A null file or a missing snapshot gives
    // null.
    NodeModulesLibrariesSnapshot snapshot = file != null ? mySnapshotRef.get() : null;
    return snapshot != null ? snapshot.findNodeModulesDirectoryByTopLevelDependentFile(file) : null;
  }

  private void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    // a file created or deleted directly inside a known node_modules library changes that library's roots
    NodeModulesLibraryDirectory nodeModulesDir = findUpNodeModules(file.getParent());
    if (nodeModulesDir != null) {
      // In workspace mode the library's entity is refreshed. In legacy mode a new directory
      // rebuilds the snapshot and commits, while a plain file only invalidates that library's
      // roots.
      if (shouldUseWorkspaceModel()) {
        nodeModulesDir.requestLibraryEntityUpdate();
      }
      else {
        if (file.isDirectory()) {
          resetSnapshot();
          requestLibrariesUpdate(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
        }
        else {
          nodeModulesDir.invalidateRoots();
        }
      }
    }
  }

  public static boolean shouldUseWorkspaceModel() {
    // Both the registry flag and indexing based on indexable entity providers must be on. It is
    // evaluated on every call, so the mode can change while the project is open.
    return Registry.is("node_modules.use.workspace.model") && StandardContributorsKt.shouldIndexProjectBasedOnIndexableEntityProviders();
  }

  /**
   * prepareChange filters events before the VFS change and returns an applier; the real handling
   * happens in afterVfsChange.
   */
  private class MyFileListener implements AsyncFileListener {
    @Override
    public @Nullable ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events) {
      List<VFileEvent> relevantEvents = ContainerUtil.filter(events, event -> isRelevantEvent(event));
      // Returning null tells the VFS that this listener has nothing to apply.
      if (relevantEvents.isEmpty()) return null;

      List<Disposable> filePointerDisposables = new SmartList<>();
      for (VFileEvent event : relevantEvents) {
        // For a created directory, a file pointer is watched; once it becomes valid,
        // the directory content is scanned for node_modules and package.json files.
        if (event instanceof VFileCreateEvent createEvent && createEvent.isDirectory()) {
          // One disposable per created directory, parented to the manager, so the pointer is
          // released when the manager is disposed at the latest.
          Disposable filePointerDisposable = Disposer.newDisposable("disposable for MyFileListener.VirtualFilePointer");
          Disposer.register(NodeModulesDirectoryManager.this , filePointerDisposable);
          filePointerDisposables.add(filePointerDisposable);

          // The directory does not exist yet when prepareChange runs, so its URL is built from the
          // parent URL and the child name.
          String url = createEvent.getParent().getUrl() + "/" + createEvent.getChildName();
          if (LOG.isDebugEnabled()) {
            LOG.debug("Watching " + url);
          }

          VirtualFilePointerManager.getInstance().create(url, filePointerDisposable, new VirtualFilePointerListener() {
            @Override
            public void validityChanged(@NotNull VirtualFilePointer @NotNull [] pointers) {
              // The watch fires only once, because the pointer is disposed on its first validity
              // change.
              Disposer.dispose(filePointerDisposable);

              VirtualFile file = createEvent.getFile();

              if (LOG.isDebugEnabled()) {
                LOG.debug("validityChanged for " + url + ": " + (file != null));
              }
              // The file is looked up from the event again. The scan runs only if it now exists,
              // under a read action.
              if (file != null) ReadAction.run(() -> directoryCreated(file));
            }
          });
        }
      }

      return new ChangeApplier() {
        @Override
        public void beforeVfsChange() {
          // In workspace mode a rename away from node_modules is handled here, before the change
          // is applied.
          for (VFileEvent event : relevantEvents) {
            if (event instanceof VFilePropertyChangeEvent) {
              filePropertyChangedBefore((VFilePropertyChangeEvent)event);
            }
          }
        }

        @Override
        public void afterVfsChange() {
          // Watchers are disposed once the change is applied, so they only react to validity
          // changes that occur during this VFS change.
          for (Disposable d : filePointerDisposables) {
            Disposer.dispose(d);
          }

          for (VFileEvent event : relevantEvents) {
            if (event instanceof VFileDeleteEvent) {
              fileDeleted((VFileDeleteEvent)event);
            }
            else if (event instanceof VFileContentChangeEvent) {
              fileContentChanged((VFileContentChangeEvent)event);
            }
            else if (event instanceof VFilePropertyChangeEvent) {
              filePropertyChanged((VFilePropertyChangeEvent)event);
            }
            else if (event instanceof VFileMoveEvent) {
              fileMoved((VFileMoveEvent)event);
            }
            else if (event instanceof VFileCreateEvent) {
              fileCreated((VFileCreateEvent)event);
            }
            else if (event instanceof VFileCopyEvent) {
              fileCopied((VFileCopyEvent)event);
            }
          }
        }
      };
    }

    private boolean isRelevantEvent(@NotNull VFileEvent event) {
      // Creation counts for any directory or a package.json name. A rename counts when the name
      // actually changes and either name is node_modules (for directories) or package.json (for
      // files). A copy counts when the new name is either of them.
      if (event instanceof VFileCreateEvent e) {
        return e.isDirectory() || PackageJsonUtil.isPackageJsonFileName(e.getChildName());
      }
      else if (event instanceof VFilePropertyChangeEvent e) {
        String oldName = ObjectUtils.tryCast(e.getOldValue(), String.class);
        String newName = ObjectUtils.tryCast(e.getNewValue(), String.class);
        return e.isRename() && !Objects.equals(oldName, newName) &&
               (e.getFile().isDirectory() ? isNodeModulesDirName(oldName) || isNodeModulesDirName(newName)
                                          : PackageJsonUtil.isPackageJsonFileName(oldName) || PackageJsonUtil.isPackageJsonFileName(newName)
               );
      }
      else if (event instanceof VFileCopyEvent e) {
        return PackageJsonUtil.isPackageJsonFileName(e.getNewChildName()) || isNodeModulesDirName(e.getNewChildName());
      }
      else if (event instanceof VFileDeleteEvent) {
        VirtualFile file = ((VFileDeleteEvent)event).getFile();
        // A deleted directory inside a known library counts. Other deletions fall through to the
        // check on the file itself.
        if (file.isDirectory() && findUpNodeModules(file)!=null) return true;
      }
      VirtualFile file = event.getFile();
      return isNodeModulesDir(file) || PackageJsonUtil.isPackageJsonFile(file);
    }

    private void fileCreated(@NotNull VFileCreateEvent event) {
      // The file can be null when the event has no resulting file; such an event is ignored.
      VirtualFile file = event.getFile();
      if (file == null) return;
      onFileCreatedOrDeleted(file);
      handleAddingPackageJson(file);
      handleAddingNodeModulesDir(file);
    }

    /**
     * Scans a newly created directory that lies inside content roots. Every package.json met is
     * registered, and each node_modules that is not yet added and passes the checks is collected.
     * Its children are skipped, so nested node_modules directories are not visited. The collected
     * list goes straight to doAddNodeModulesDirs because it was already filtered.
     */
    private void directoryCreated(@NotNull VirtualFile directory) {
      if (!directory.isDirectory() || myProject.isDisposed()) return;

      ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(myProject);
      if (fileIndex.getContentRootForFile(directory, false) == null) return;

      List<VirtualFile> newNodeModules = new ArrayList<>();
      fileIndex.iterateContentUnderDirectory(directory, (ContentIteratorEx)fileOrDir -> {
        if (!fileOrDir.isValid()) {
          return ContentIteratorEx.Status.SKIP_CHILDREN;
        }
        if (PackageJsonUtil.isPackageJsonFile(fileOrDir)) {
          myPackageJsonFileManager.onPackageJsonAdded(fileOrDir);
        }
        if (isNodeModulesDir(fileOrDir)) {
          if (!isAdded(fileOrDir) && canAddNodeModulesDir(fileOrDir)) {
            newNodeModules.add(fileOrDir);
          }
          return ContentIteratorEx.Status.SKIP_CHILDREN;
        }
        return ContentIteratorEx.Status.CONTINUE;
      });
      if (!newNodeModules.isEmpty()) {
        LOG.info("Found " + newNodeModules.size() + " libraries, trying to add them: " + newNodeModules);
        doAddNodeModulesDirs(newNodeModules, Options.DEFAULT);
      }
    }

    private void filePropertyChangedBefore(@NotNull VFilePropertyChangeEvent event) {
      // Covers the workspace model case before the change; filePropertyChanged repeats the removal
      // afterwards for both modes.
      if ("node_modules".equals(event.getOldValue()) && shouldUseWorkspaceModel()) {
        handleRemovingNodeModulesDir(event.getFile());
      }
    }

    /**
     * The old name is handled first, then both add handlers run on the file. Each add handler
     * checks the new name itself, so only a matching one proceeds.
     */
    private void filePropertyChanged(@NotNull VFilePropertyChangeEvent event) {
      VirtualFile file = event.getFile();

      if ("node_modules".equals(event.getOldValue())) {
        handleRemovingNodeModulesDir(file);
      }
      if ("package.json".equals(event.getOldValue())) {
        doRemovePackageJson(file, null);
      }

      handleAddingPackageJson(file);
      handleAddingNodeModulesDir(file);
    }

    private void fileDeleted(@NotNull VFileDeleteEvent event) {
      // Library roots are updated first, then package.json removal, then removal of node_modules
      // directories at or under the deleted file.
      onFileCreatedOrDeleted(event.getFile());
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    private void fileContentChanged(@NotNull VFileContentChangeEvent event) {
      handlePackageJsonContentChanged(event.getFile());
    }

    /**
     * A moved package.json is removed using its old parent and then added at its new place.
     * Handled directories at or under the moved file are removed, and the file is re-added if it
     * is a node_modules that still qualifies.
     */
    private void fileMoved(@NotNull VFileMoveEvent event) {
      VirtualFile file = event.getFile();
      if (PackageJsonUtil.isPackageJsonFile(file)) {
        doRemovePackageJson(file, event.getOldParent());
      }
      handleAddingPackageJson(file);
      handleRemovingNodeModulesDir(file);
      handleAddingNodeModulesDir(file);
    }

    private void fileCopied(@NotNull VFileCopyEvent event) {
      // The copy event's file is the source, so the new copy is looked up by name in the new
      // parent. If it is not found, nothing is done.
      VirtualFile newFile = event.getNewParent().findChild(event.getNewChildName());
      if (newFile != null) {
        handleAddingPackageJson(newFile);
        handleAddingNodeModulesDir(newFile);
      }
    }
  }

  /**
   * Immutable per-directory options. DEFAULT keeps the content-root checks; true enables a
   * directory outside of content roots in a JS-aware project.
   */
  public static class Options {
    static final Options DEFAULT = new Options(false);

    private final boolean myEnabledOutsideOfContentRoots;

    public Options(boolean enabledOutsideOfContentRoots) {
      myEnabledOutsideOfContentRoots = enabledOutsideOfContentRoots;
    }

    boolean isEnabledOutsideOfContentRoots() {
      return myEnabledOutsideOfContentRoots;
    }
  }
}
