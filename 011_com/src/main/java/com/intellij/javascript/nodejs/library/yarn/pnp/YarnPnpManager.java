/*
 * Keeps track of Yarn Plug'n'Play loader files (.pnp.js and .pnp.cjs) in the project's content
 * roots. It holds them in a concurrent map from each file to a YarnPnpFile wrapper, which is saved
 * and restored as component state. A VFS listener adds, drops or refreshes entries when such files
 * are created, copied, moved, renamed, edited or deleted. Refreshes run on a shared two-thread
 * pool, and when any wrapper reports changed roots they bump a modification tracker and schedule a
 * JS library commit. Lookups walk up from a file to a directory that holds a tracked file, using
 * lazily rebuilt immutable snapshots that each map change clears.
 */
package com.intellij.javascript.nodejs.library.yarn.pnp;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterChangeListener;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.BoundedTaskExecutor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * getState writes out the map values and loadState replaces the whole map with the saved list.
 */
@State(name = "YarnPnpManager", storages = @Storage("$CACHE_FILE$"))
public final class YarnPnpManager implements PersistentStateComponent<YarnPnpManagerState>, Disposable {

  private static final String PNP_JS = ".pnp.js";
  private static final String PNP_CJS = ".pnp.cjs";
  private static final Logger LOG = Logger.getInstance(YarnPnpManager.class);
  /**
   * Static, so one pool serves every project's manager, and at most two refresh tasks run at a
   * time.
   */
  private static final ExecutorService ourExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor(YarnPnpManager.class.getSimpleName() + " Pool", 2);
  private final Project myProject;
  /**
   * Written from VFS listener callbacks and from pool threads, so it must stay a concurrent map;
   * the key is the wrapper's own pnp file.
   */
  private final ConcurrentMap<VirtualFile, YarnPnpFile> myFileMap = new ConcurrentHashMap<>();
  /**
   * When false, acceptPnpJsFile rejects every file, so no new file is added and any file restored
   * from state is dropped on its first recheck.
   */
  private final boolean myJsAwareProject;
  /**
   * Null means stale; getPnpFiles rebuilds it from the map, and resetSnapshot must be called after
   * every map change.
   */
  private volatile @Nullable List<YarnPnpFile> myPnpFilesSnapshot;
  /**
   * The parent directories of tracked files, derived from the map keys and cleared together with
   * the files snapshot.
   */
  private volatile @Nullable Set<VirtualFile> myPnpRootsSnapshot;
  private @Nullable JSLibraryManager myLibraryManager;
  private final SimpleModificationTracker myYarnChangeTracker = new SimpleModificationTracker();
  /**
   * Set once by compareAndSet, so the interpreter listener is added at most once per manager.
   */
  private final AtomicBoolean myInterpreterChangeListenerAdded = new AtomicBoolean(false);
  private boolean myRefreshLibrariesAfterLoadingState = true;

  public YarnPnpManager(@NotNull Project project) {
    myProject = project;
    // Passing this as the parent disposable removes the listener when the component is disposed.
    VirtualFileManager.getInstance().addAsyncFileListener(new YarnPnpFileListener(), this);
    myJsAwareProject = !NodeModulesDirectoryManager.isIdeaProject(project);
  }

  @Override
  public void dispose() {

  }

  /**
   * Returns the first match in snapshot order, which follows map iteration order, so the winner is
   * unspecified when several pnp files claim the file.
   */
  public @Nullable YarnPnpDependency findDependencyByFileOrDirectory(@NotNull VirtualFile fileOrDirectory) {
    for (YarnPnpFile yarnPnpFile : getPnpFiles()) {
      YarnPnpWorkspaceList workspaceList = yarnPnpFile.getWorkspaceList();
      if (workspaceList != null) {
        YarnPnpDependency dependency = workspaceList.findDependencyByFile(fileOrDirectory);
        if (dependency != null) {
          return dependency;
        }
      }
    }
    return null;
  }

  public static @NotNull YarnPnpManager getInstance(@NotNull Project project) {
    return project.getService(YarnPnpManager.class);
  }

  @Override
  public @NotNull YarnPnpManagerState getState() {
    return YarnPnpManagerState.convertFileListToState(myFileMap.values());
  }

  @Override
  public void loadState(@NotNull YarnPnpManagerState state) {
    List<YarnPnpFile> loadedPnpFiles = state.convertStateToFileList(myProject);
    Map<VirtualFile, YarnPnpFile> map = ContainerUtil.map2Map(loadedPnpFiles, yarnPnpFile -> Pair.create(yarnPnpFile.getPnpFile(), yarnPnpFile));
    myFileMap.clear();
    myFileMap.putAll(map);
    // Clears both snapshots after the map is replaced, so they are rebuilt from the loaded files
    // and not kept from the old contents.
    resetSnapshot();
    if (myRefreshLibrariesAfterLoadingState) {
      // Passes true so each restored file is checked again, because it may have been deleted or
      // moved out of a content root since the state was saved.
      refreshLibrariesAsync(myFileMap.values(), true);
    }
  }

  @TestOnly
  public void setRefreshLibrariesAfterLoadingState(boolean refreshLibrariesAfterLoadingState) {
    myRefreshLibrariesAfterLoadingState = refreshLibrariesAfterLoadingState;
  }

  private void refreshLibrariesAsync(@NotNull Collection<YarnPnpFile> files, boolean recreateFilesAfterLoadingState) {
    // An empty batch schedules nothing, so the interpreter listener stays unregistered until some
    // file is actually refreshed.
    if (files.isEmpty()) {
      return;
    }
    ourExecutorService.execute(() -> {
      boolean reloadLibraries = false;
      for (YarnPnpFile yarnPnpFile : files) {
          if (recreateFilesAfterLoadingState) {
              // acceptPnpJsFile queries ProjectFileIndex, which needs a read action on this pool
              // thread.
              boolean yarnPnpFileIsOk = ReadAction.compute(() -> acceptPnpJsFile(yarnPnpFile.getPnpFile()));
              if (!yarnPnpFileIsOk) {
                  // Passes false so no commit is made per file; the loop's flag triggers a single
                  // reload after every file is handled.
                  handleFileDeleted(yarnPnpFile.getPnpFile(), false);
                  reloadLibraries = true;
                  continue;
              }
          }
          // Uses |= and not ||, so refresh is still called on every file after one has already
          // reported a change.
          reloadLibraries |= yarnPnpFile.refresh();
      }
      LOG.info(reloadLibraries ? "Libraries roots changed, reloading" : "No libraries roots changed");
      if (reloadLibraries) {
        reloadLibrariesLater();
      }
        // Runs after every batch, but only the first call on a live project registers the
        // listener.
        scheduleUpdateOnNodeInterpreterChange();
    });
  }

  @TestOnly
  public boolean isTaskExecutorEmpty() {
    return ((BoundedTaskExecutor)ourExecutorService).isEmpty();
  }

  private void scheduleUpdateOnNodeInterpreterChange() {
        //The project might be closed while the task was running. Keep in mind that the disposed project can not be used to register a listener.
    ReadAction.run(() -> {
    // If the project is disposed, the && stops before compareAndSet, so the flag stays false and a
    // later batch can still register.
    if (!myProject.isDisposed() && myInterpreterChangeListenerAdded.compareAndSet(false, true)) {
        NodeJsInterpreterManager.getInstance(myProject).addChangeListener(new NodeJsInterpreterChangeListener() {
            @Override
            public void interpreterChanged(@Nullable NodeJsInterpreter newInterpreter) {
                // Passes false: on an interpreter change the tracked files are only re-read, not
                // checked again for acceptance.
                refreshLibrariesAsync(myFileMap.values(), false);
            }
        });
      }
    });
  }

  public void addPnpJsFile(@NotNull VirtualFile pnpJsFile) {
    // The get check avoids building a wrapper for a file already tracked; putIfAbsent settles a
    // race between two threads, so only the winner resets snapshots and refreshes.
    if (myFileMap.get(pnpJsFile) == null && acceptPnpJsFile(pnpJsFile)) {
      YarnPnpFile yarnPnpFile = new YarnPnpFile(pnpJsFile, myProject);
      if (myFileMap.putIfAbsent(pnpJsFile, yarnPnpFile) == null) {
        resetSnapshot();
        refreshLibrariesAsync(Collections.singletonList(yarnPnpFile), false);
      }
    }
  }

  private boolean acceptPnpJsFile(@NotNull VirtualFile pnpJsFile) {
    if (pnpJsFile.isValid() && isPnpJsFile(pnpJsFile)) {
      ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(myProject);
      VirtualFile contentRoot = projectFileIndex.getContentRootForFile(pnpJsFile, false);
      // Example: with content root /p, /p/app/.pnp.cjs is accepted but /p/node_modules/x/.pnp.cjs
      // is rejected, as are files outside any content root or inside a library.
      return contentRoot != null && !JSLibraryUtil.hasDirectoryInPath(pnpJsFile, "node_modules", contentRoot)
             && !projectFileIndex.isInLibrary(pnpJsFile) && myJsAwareProject;
    }
    return false;
  }

  private void resetSnapshot() {
    myPnpFilesSnapshot = null;
    myPnpRootsSnapshot = null;
  }

  public @NotNull List<YarnPnpFile> getPnpFiles() {
    @Nullable List<YarnPnpFile> snapshot = myPnpFilesSnapshot;
    if (snapshot == null) {
      // The immutable copy lets callers iterate while the listener or pool threads change the map.
      snapshot = List.copyOf(myFileMap.values());
      myPnpFilesSnapshot = snapshot;
    }
    return snapshot;
  }

  public boolean hasPnpFiles() {
    return !getPnpFiles().isEmpty();
  }

  public boolean isUnderPnp(@NotNull VirtualFile fileOrDirectory) {
    // With the identity mapper, any directory on the path, including the argument itself, that is
    // the parent of a tracked file counts as a match.
    return findAncestorRoot(fileOrDirectory, Function.identity()) != null;
  }

  public @NotNull ModificationTracker getYarnChangeTracker() {
    return myYarnChangeTracker;
  }

  private @NotNull Set<VirtualFile> getPnpRoots() {
    Set<VirtualFile> snapshot = myPnpRootsSnapshot;
    if (snapshot == null) {
      // mapNotNull drops files that have no parent, and Set.copyOf merges duplicates, as when one
      // directory holds both .pnp.js and .pnp.cjs.
      List<VirtualFile> roots = ContainerUtil.mapNotNull(myFileMap.keySet(), VirtualFile::getParent);
      snapshot = Set.copyOf(roots);
      myPnpRootsSnapshot = snapshot;
    }
    return snapshot;
  }

  private void reloadLibrariesLater() {
    // The tracker is bumped even when no library manager is available, so values cached against it
    // still become stale.
    myYarnChangeTracker.incModificationCount();
    JSLibraryManager libraryManager = getLibraryManager();
    if (libraryManager != null) {
      libraryManager.scheduleCommitChanges(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED);
    }
  }

  private @Nullable JSLibraryManager getLibraryManager() {
    JSLibraryManager jsLibraryManager = myLibraryManager;
    if (jsLibraryManager == null) {
      // Yields null on a disposed project; null is not cached, so a later call tries again.
      jsLibraryManager = ReadAction.compute(() -> myProject.isDisposed() ? null : JSLibraryManager.getInstance(myProject));
      myLibraryManager = jsLibraryManager;
    }
    return jsLibraryManager;
  }

  private void handleFileDeleted(@NotNull VirtualFile pnpJsFile, boolean reloadLibraries) {
    // Snapshots are reset and libraries reloaded only if the file was actually tracked; other
    // files are ignored.
    if (myFileMap.remove(pnpJsFile) != null) {
      resetSnapshot();
      if (reloadLibraries) {
        reloadLibrariesLater();
      }
    }
  }

  private void handleFileContentChanged(@NotNull VirtualFile pnpJsFile) {
    // Only tracked files are refreshed; an edit to an untracked pnp file does not add it.
    YarnPnpFile yarnPnpFile = myFileMap.get(pnpJsFile);
    if (yarnPnpFile != null) {
      refreshLibrariesAsync(Collections.singletonList(yarnPnpFile), false);
    }
  }

  public @Nullable YarnPnpDependency findDependency(@NotNull VirtualFile packageJson, @NotNull String dependencyName) {
    YarnPnpFile pnpFile = findYarnPnpJsFile(packageJson);
    YarnPnpWorkspaceList workspaceList = pnpFile != null ? pnpFile.getWorkspaceList() : null;
    if (workspaceList != null) {
      YarnPnpWorkspace workspace = workspaceList.findWorkspaceByFile(packageJson);
      if (workspace != null) {
        return workspace.findDependencyByName(dependencyName);
      }
    }
    return null;
  }

  public @Nullable VirtualFile findInstalledPackageDir(@NotNull VirtualFile packageJson, @NotNull String dependencyName) {
    YarnPnpDependency dependency = findDependency(packageJson, dependencyName);
    return dependency != null ? dependency.resolveLocation() : null;
  }

  public @Nullable String getDependencyRequireableLocation(@NotNull VirtualFile packageJson, @NotNull String dependencyName) {
    YarnPnpDependency dependency = findDependency(packageJson, dependencyName);
    return dependency != null ? dependency.getRequireableLocation() : null;
  }

  private @Nullable YarnPnpFile findYarnPnpJsFile(@NotNull VirtualFile packageJson) {
    // The root check only knows the directory, so the pnp file is found again by name; a directory
    // whose file is untracked or has no workspace list is skipped and the walk goes on upward.
    return findAncestorRoot(packageJson, dir -> {
      VirtualFile pnpJsFile = findPnpJsFile(dir);
      YarnPnpFile pnpFile = pnpJsFile != null ? myFileMap.get(pnpJsFile) : null;
      return pnpFile != null && pnpFile.getWorkspaceList() != null ? pnpFile : null;
    });
  }

  private @Nullable <T> T findAncestorRoot(@NotNull VirtualFile file, @NotNull Function<VirtualFile, T> mapper) {
    Set<VirtualFile> roots = getPnpRoots();
    if (roots.isEmpty()) {
      return null;
    }
    // Example: for /p/a/package.json with roots {/p}, the loop tests /p/a/package.json, /p/a, then
    // /p, which matches and goes to the mapper; it continues up if the mapper returns null.
    for (VirtualFile dir = file; dir != null; dir = dir.getParent()) {
      if (roots.contains(dir)) {
        T t = mapper.apply(dir);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  @Contract("null -> false")
  public static boolean isPnpJsFile(@Nullable VirtualFile file) {
    // A directory named .pnp.js or .pnp.cjs is rejected.
    return file != null && !file.isDirectory() && isPnpJsFileName(file.getNameSequence());
  }

  @Contract("null -> false")
  public static boolean isPnpJsFileName(@Nullable CharSequence fileName) {
    return StringUtil.equals(fileName, PNP_JS) || StringUtil.equals(fileName, PNP_CJS);
  }

  public static @Nullable VirtualFile findPnpJsFile(@Nullable VirtualFile dir) {
      if (dir == null || !dir.isValid()) {
          return null;
      }
      // .pnp.js is tried before .pnp.cjs, so when both exist the .pnp.js file is returned.
      VirtualFile pnpJsFile = dir.findChild(PNP_JS);
      if (pnpJsFile != null && pnpJsFile.isValid() && !pnpJsFile.isDirectory()) {
          return pnpJsFile;
      }
      pnpJsFile = dir.findChild(PNP_CJS);
      if (pnpJsFile != null && pnpJsFile.isValid() && !pnpJsFile.isDirectory()) {
          return pnpJsFile;
      }
      return null;
  }

  private class YarnPnpFileListener implements AsyncFileListener {
    @Override
    public @Nullable ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events) {
      // Filtering in prepareChange means no applier is made for batches without a pnp event; the
      // work then runs in afterVfsChange, once the change has been applied.
      List<VFileEvent> relevantEvents = ContainerUtil.filter(events, e -> isRelevantEvent(e));

      return relevantEvents.isEmpty() ? null : new ChangeApplier() {
        @Override
        public void afterVfsChange() {
          for (VFileEvent event : relevantEvents) {
            if (event instanceof VFileDeleteEvent) {
              tryDelete(event.getFile());
            }
            else if (event instanceof VFileContentChangeEvent) {
              tryHandleFileContentChanged(event.getFile());
            }
            else if (event instanceof VFilePropertyChangeEvent renameEvent) {
              if (renameEvent.isRename()) {
                // The old entry is removed and the same file offered again, so acceptPnpJsFile
                // decides whether the new name still qualifies.
                if (!Objects.equals(renameEvent.getOldValue(), renameEvent.getNewValue())) {
                  tryDelete(renameEvent.getFile());
                  tryAdd(renameEvent.getFile());
                }
              }
            }
            else if (event instanceof VFileMoveEvent) {
              // Re-adding after the move runs the content root and node_modules checks again for
              // the new location.
              tryDelete(event.getFile());
              tryAdd(event.getFile());
            }
            else if (event instanceof VFileCreateEvent) {
              tryAdd(event.getFile());
            }
            else if (event instanceof VFileCopyEvent copyEvent) {
              // getFile on a copy event is the source, so the new file is looked up under the new
              // parent by its child name; it may be null, which tryAdd ignores.
              tryAdd(copyEvent.getNewParent().findChild(copyEvent.getNewChildName()));
            }
          }
        }
      };
    }

    private void tryAdd(@Nullable VirtualFile pnpJsFile) {
      if (pnpJsFile != null) {
        addPnpJsFile(pnpJsFile);
      }
    }

    private void tryDelete(@Nullable VirtualFile pnpJsFile) {
      if (pnpJsFile != null) {
        handleFileDeleted(pnpJsFile, true);
      }
    }

    private void tryHandleFileContentChanged(@Nullable VirtualFile pnpJsFile) {
      if (pnpJsFile != null) {
        handleFileContentChanged(pnpJsFile);
      }
    }

    private static boolean isRelevantEvent(@NotNull VFileEvent event) {
      if (event instanceof VFileCreateEvent) {
        // The file does not exist yet when prepareChange runs, so the event's child name is
        // checked.
        return !((VFileCreateEvent)event).isDirectory() && isPnpJsFileName(((VFileCreateEvent)event).getChildName());
      }
      else if (event instanceof VFilePropertyChangeEvent e) {
        if (e.isRename()) {
          // tryCast gives null for values that are not a CharSequence, and isPnpJsFileName returns
          // false for null; either name matching counts, so renames both to and from a pnp name
          // are caught.
          CharSequence oldName = ObjectUtils.tryCast(e.getOldValue(), CharSequence.class);
          CharSequence newName = ObjectUtils.tryCast(e.getNewValue(), CharSequence.class);
          return isPnpJsFileName(oldName) || isPnpJsFileName(newName);
        }
        else {
          return false;
        }
      }
      else {
        // Delete, content, move and copy events refer to an existing file, which is checked by
        // name and by not being a directory.
        return isPnpJsFile(event.getFile());
      }
    }
  }
}
