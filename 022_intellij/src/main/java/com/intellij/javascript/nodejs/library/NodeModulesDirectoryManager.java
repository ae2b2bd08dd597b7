/*
 * Keeps a project's top-level node_modules directories registered as JavaScript libraries and
 * keeps their library mappings and a cached snapshot in step with project roots and file events.
 * The set of handled directories lives in a concurrent map that is persisted as sorted paths. Each
 * change to that set is followed by resetSnapshot, so the next getOrCreateSnapshot rebuilds from
 * the current directories and package.json files. On project open, matching old libraries are
 * removed first, then node_modules found directly under content roots are added, and once indexing
 * finishes a filename-index search adds the rest. A virtual file listener and a roots-changed
 * listener turn create, delete, rename, move, copy and content events into add or remove handlers,
 * which request a delayed, merged commit of the library manager.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.ProjectTopics;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonUpdateNotifier;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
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
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State goes to the cache file, while the workspace file storage is marked deprecated.
 */
@State(name = "NodeModulesDirectoryManager", storages = {@Storage("$CACHE_FILE$"), @Storage(value = "$WORKSPACE_FILE$", deprecated = true)})
public class NodeModulesDirectoryManager implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(NodeModulesDirectoryManager.class);
  // Element name of each persisted path child that getState writes and loadState reads.
  private static final String HANDLED_PATH = "handled-path";

  private final Project myProject;
  // Used as a concurrent set of handled top-level node_modules directories, and every value is
  // true. putIfAbsent in tryAddLibraries lets only one caller claim a directory.
  @NotNull private final ConcurrentMap<VirtualFile, Boolean> myHandledNodeModulesDirs = ContainerUtil.newConcurrentMap();
  // Excluded roots of all modules, recomputed after the project root model changes.
  @NotNull private final CachedValue<Set<VirtualFile>> myProjectModelExcludedDirsCache;
  // Content roots of the project, used by isUnderContentRoots, with the same invalidation as the
  // excluded-roots cache.
  @NotNull private final CachedValue<Set<VirtualFile>> myContentRootsCachedValue;
  // Null means the snapshot is stale: resetSnapshot clears it and getOrCreateSnapshot rebuilds it
  // lazily.
  @NotNull private final AtomicReference<NodeModulesLibrariesSnapshot> mySnapshotRef = new AtomicReference<>();
  // Filled by setProvidedPackageJsonRoots. Only package.json files with an entry here can trigger
  // a library update on content change or a library removal on delete.
  @NotNull private final Map<VirtualFile, PackageJsonData> myDataByPackageJsonMap = ContainerUtil.newConcurrentMap();
  // Merges commit requests made within 300 ms into one library-manager commit on the Swing thread.
  @NotNull private final NodeModulesRequestMerger myLibrariesUpdater;
  @NotNull private final ProjectFileIndex myFileIndex;
  // Keyed on this manager in computeFileIndexExtensionPreventingRecursion, so a nested call on the
  // same instance is blocked.
  @NotNull private final RecursionGuard myRecursionGuard = RecursionManager.createGuard(getClass().getName());
  @NotNull private final PackageJsonUpdateNotifier myPackageJsonUpdateNotifier;
  @NotNull private final NodeModulesDirectoryScanner myScanner;
  @NotNull private final PackageJsonFileManager myPackageJsonFileManager;
  // Fetched on first use by getLibraryMappings and then reused.
  @Nullable private JSLibraryMappings myLibraryMappings;
  // Non-null only while a tryAddLibraries task runs its write action. In unit test mode, tasks
  // arriving during that time are appended here and run at its end instead of through another
  // invokeAndWait. Read and written only under myTestQueueLock.
  private List<Runnable> myTestQueue;
  private final Object myTestQueueLock = new Object();

  public NodeModulesDirectoryManager(@NotNull Project project, @NotNull ProjectFileIndex fileIndex,
                                     @NotNull PackageJsonFileManager packageJsonFileManager,
                                     @NotNull PackageJsonUpdateNotifier packageJsonUpdateNotifier) {
    myProject = project;
    myFileIndex = fileIndex;
    myPackageJsonFileManager = packageJsonFileManager;
    myScanner = new NodeModulesDirectoryScanner(project, fileIndex);
    myLibrariesUpdater = new NodeModulesRequestMerger(project, Alarm.ThreadToUse.SWING_THREAD, 300, () -> {
      WriteAction.run(() -> {
        // The alarm can fire after the project closes, so disposal is checked inside the write
        // action.
        if (!project.isDisposed()) {
          JSLibraryManager.getInstance(project).commitChanges();
        }
      });
    });
    myProjectModelExcludedDirsCache = createProjectModelExcludedDirsCache(project);
    myContentRootsCachedValue = createContentRootsCachedValue(project);

    // Bursts of root-change events are merged at 100 ms and handled once on a pooled thread.
    NodeModulesRequestMerger rootsChangedMerger = new NodeModulesRequestMerger(project, Alarm.ThreadToUse.POOLED_THREAD, 100, () -> {
      rootsChanged();
    });
    // The connection is tied to the project, so the subscription ends when the project is
    // disposed.
    myProject.getMessageBus().connect(project).subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
      @Override
      public void rootsChanged(@NotNull ModuleRootEvent event) {
        rootsChangedMerger.request();
      }
    });

    // Passing the project as parent removes the listener when the project is disposed.
    VirtualFileManager.getInstance().addVirtualFileListener(new PackageJsonListener(), project);
    myPackageJsonUpdateNotifier = packageJsonUpdateNotifier;
  }

  @NotNull
  private static CachedValue<Set<VirtualFile>> createProjectModelExcludedDirsCache(@NotNull Project project) {
    CachedValuesManager manager = CachedValuesManager.getManager(project);
    return manager.createCachedValue(() -> {
      // A disposed project yields an empty set instead of a module-model lookup.
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptySet();
        }
        Set<VirtualFile> dirs = ContainerUtil.newHashSet();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          VirtualFile[] excludeRoots = ModuleRootManager.getInstance(module).getExcludeRoots();
          ContainerUtil.addAll(dirs, excludeRoots);
        }
        return dirs;
      });
      // Depending on ProjectRootManager invalidates the cached set whenever the root model
      // changes.
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
  }

  @NotNull
  private static CachedValue<Set<VirtualFile>> createContentRootsCachedValue(@NotNull Project project) {
    CachedValuesManager manager = CachedValuesManager.getManager(project);
    return manager.createCachedValue(() -> {
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptySet();
        }
        // Immutable copy of the project's content roots.
        return ImmutableSet.copyOf(ProjectRootManager.getInstance(project).getContentRoots());
      });
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
  }

  // Drops handled directories that became invalid, left every content root, or fell under an
  // excluded root, checked in that order with the first reason logged. Only when something was
  // dropped is the snapshot reset and a commit requested.
  protected void rootsChanged() {
    myPackageJsonFileManager.rootsChanged();

    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      Set<VirtualFile> excluded = myProjectModelExcludedDirsCache.getValue();
      List<Pair<VirtualFile, String>> toRemove = new SmartList<>();
      for (VirtualFile dir : myHandledNodeModulesDirs.keySet()) {
        // Invalid directories are skipped before the index lookups below run on them.
        if (!dir.isValid()) {
          toRemove.add(Pair.create(dir, "invalid directory"));
          continue;
        }

        // A null content root means the directory is no longer inside any content root of the
        // project.
        if (myFileIndex.getContentRootForFile(dir, false) == null) {
          toRemove.add(Pair.create(dir, "out of content roots"));
          continue;
        }

        // The excluded set comes from the cached value, so it matches the current root model.
        if (VfsUtilCore.isUnder(dir, excluded)) {
          toRemove.add(Pair.create(dir, "under excluded roots"));
        }
      }
      // Removals happen after the scan, so every reason found in one pass is logged and the
      // snapshot is reset only once.
      if (!toRemove.isEmpty()) {
        for (Pair<VirtualFile, String> info : toRemove) {
          myHandledNodeModulesDirs.remove(info.first);
          LOG.info("Removed " + info.first.getPath() + ": " + info.second);
        }
        resetSnapshot();
        // In unit test mode the request is posted with invokeLater instead of being made from
        // inside this read action.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          ApplicationManager.getApplication().invokeLater(() -> myLibrariesUpdater.request());
        }
        else {
          myLibrariesUpdater.request();
        }
      }
    });
  }

  // Runs the computation under the recursion guard. A blocked re-entry returns null, and any null
  // result, from either cause, logs an error before null is returned.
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

  // Writes only the valid handled directories. Sorting keeps the output the same for the same set,
  // whatever the map's iteration order.
  @Nullable
  @Override
  @SuppressWarnings("deprecation")
  public Element getState() {
    Element root = new Element("x");
    List<String> paths = ContainerUtil.newArrayList();
    for (VirtualFile file : myHandledNodeModulesDirs.keySet()) {
      if (file.isValid()) {
        paths.add(file.getPath());
      }
    }
    Collections.sort(paths);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(root, HANDLED_PATH, paths);
    return root;
  }

  // Replaces the handled set with the stored paths that still resolve on the local file system and
  // are valid node_modules directories. Nested entries are dropped first, so only outermost
  // directories are restored.
  @Override
  @SuppressWarnings("deprecation")
  public void loadState(@NotNull Element state) {
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, HANDLED_PATH);
    // Copied into a new list because removeNestedNodeModulesPaths sorts it and removes from it.
    paths = ContainerUtil.newArrayList(paths);
    removeNestedNodeModulesPaths(paths);
    // Cleared before filling, so entries from an earlier state do not survive.
    myHandledNodeModulesDirs.clear();
    for (String path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && isNodeModulesDir(file)) {
        myHandledNodeModulesDirs.put(file, true);
      }
    }
  }

  // After sorting, each path that lies under a kept path is removed. For example,
  // "/p/node_modules" is kept and "/p/node_modules/a/node_modules" is removed. An empty list is
  // left unchanged.
  private static void removeNestedNodeModulesPaths(@NotNull List<String> paths) {
    // A path sorts before every path that extends it, so each parent is kept before its
    // descendants are checked.
    Collections.sort(paths);
    List<String> keptPaths = new SmartList<>();
    Iterator<String> iterator = paths.iterator();
    while (iterator.hasNext()) {
      String path = iterator.next();
      // Adding "/" stops a sibling such as "/p/node_modules-x" from counting as under
      // "/p/node_modules".
      if (ContainerUtil.exists(keptPaths, kept -> path.startsWith(kept + "/"))) {
        LOG.warn("Removing descendant " + path);
        iterator.remove();
      }
      else {
        keptPaths.add(path);
      }
    }
  }

  // Builds the snapshot first if it is stale.
  @NotNull
  public List<NodeModulesLibraryDirectory> getNodeModulesDirectories() {
    return getOrCreateSnapshot().getLibraryDirs();
  }

  // False for a directory missing from the snapshot, one whose node_modules counts as application
  // source, or one whose library has no mappings.
  public boolean isNodeModulesLibraryDirWithMappings(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory dir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    return dir != null && !dir.isForApplicationSourceCode() && isLibraryWithMappings(dir);
  }

  public boolean isLibraryWithMappings(@NotNull NodeModulesLibraryDirectory libraryDirectory) {
    JSLibraryMappings mappings = getLibraryMappings();
    // A library counts as mapped when its name has at least one mapped file.
    return !mappings.getMappingsByLibraryName(libraryDirectory.getLibraryName()).isEmpty();
  }

  @NotNull
  private JSLibraryMappings getLibraryMappings() {
    JSLibraryMappings libraryMappings = myLibraryMappings;
    if (libraryMappings == null) {
      libraryMappings = JSLibraryMappings.getInstance(myProject);
      myLibraryMappings = libraryMappings;
    }
    return libraryMappings;
  }

  // The name must be exactly "node_modules", compared case-sensitively.
  public static boolean isNodeModulesDir(@NotNull VirtualFile dir) {
    return dir.isDirectory() && StringUtil.equals("node_modules", dir.getNameSequence());
  }

  // True when no package.json is found for the directory, or when the one found is a valid
  // directory. A valid package.json file, or an invalid one, gives false, and only then can
  // tryAddLibraries add the directory.
  public static boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
    return packageJson == null || packageJson.isValid() && packageJson.isDirectory();
  }

  // First pass: remove the matching old libraries and collect their source directories and
  // mappings, then add node_modules found directly under content roots.
  public void onProjectOpened() {
    NodeModulesDirsCollector collector = new NodeModulesDirsCollector();
    removeOldLibraries(collector, () -> {
      detectNodeModulesInContentRoots(collector);
      tryAddLibraries(collector.getTopLevelNodeModulesDirInfos());
      // Second pass: FilenameIndex needs finished indexing, so it waits for smart mode and then
      // searches on a pooled thread, skipping every directory the first pass collected.
      DumbService.getInstance(myProject).runWhenSmart(() -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
        tryAddLibraries(findAllNodeModules(collector).getTopLevelNodeModulesDirInfos());
      }));
    });
  }

  @NotNull
  private NodeModulesDirsCollector findAllNodeModules(@NotNull NodeModulesDirsCollector alreadyProcessed) {
    NodeModulesDirsCollector collector = new NodeModulesDirsCollector();
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      try {
        Collection<VirtualFile> foundDirs = FilenameIndex.getVirtualFilesByName(myProject, "node_modules",
                                                                                GlobalSearchScope.allScope(myProject));
        for (VirtualFile dir : foundDirs) {
          // skip those we have already met
          if (!alreadyProcessed.myInfos.containsKey(dir)) {
            collector.add(dir);
          }
        }
      }
      catch (ProcessCanceledException e) {
        LOG.info("Failed to locate all node_modules/ in project");
      }
    });
    return collector;
  }

  // Only a node_modules that is a direct child of a module content root is collected here. Deeper
  // ones wait for findAllNodeModules.
  private void detectNodeModulesInContentRoots(@NotNull NodeModulesDirsCollector collector) {
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      for (Module module : ModuleManager.getInstance(myProject).getModules()) {
        VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
        for (VirtualFile contentRoot : contentRoots) {
          VirtualFile nodeModulesDir = contentRoot.findChild("node_modules");
          if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory()) {
            collector.add(nodeModulesDir);
          }
        }
      }
    });
  }

  // Walks up from the given directory with NodeModuleSearchUtil.findAncestorNodeModulesDir while
  // the current one still has a content root. Returns the last directory that passed, or null if
  // the start is null or outside every content root.
  @Nullable
  private VirtualFile findTopLevelNodeModulesDirInsideContentRoots(@Nullable VirtualFile nodeModulesDir) {
    VirtualFile result = null;
    while (nodeModulesDir != null && myFileIndex.getContentRootForFile(nodeModulesDir, false) != null) {
      result = nodeModulesDir;
      nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir);
    }
    return result;
  }

  // With nothing to remove, onDone runs at once on the calling thread. Otherwise removal waits for
  // invokeLater on the EDT: mappings are disassociated, libraries removed, changes committed, and
  // then onDone runs on a pooled thread. If the project is disposed first, onDone does not run.
  private void removeOldLibraries(@NotNull NodeModulesDirsCollector collector, @NotNull Runnable onDone) {
    List<ScriptingLibraryModel> libraries = listOldLibraries(collector);
    if (libraries.isEmpty()) {
      onDone.run();
    }
    else {
      ApplicationManager.getApplication().invokeLater(() -> {
        WriteAction.run(() -> {
          JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
          JSLibraryMappings libraryMappings = getLibraryMappings();
          for (ScriptingLibraryModel library : libraries) {
            // Each mapping is disassociated by library name before the library itself is removed.
            Collection<VirtualFile> files = libraryMappings.getMappingsByLibraryName(library.getName());
            for (VirtualFile file : files) {
              libraryMappings.disassociate(file, library.getName());
            }
            libraryManager.removeLibrary(library);
            LOG.info("Removed library '" + library.getName() + "'");
          }
          libraryManager.commitChanges();
          ApplicationManager.getApplication().executeOnPooledThread(onDone);
        });
      }, ModalityState.NON_MODAL, myProject.getDisposed());
    }
  }

  // Matches project libraries that either use the "node_modules" framework with a name ending in "
  // node_modules", or are named "Node.js Dependencies for ..." and have only invalid or
  // node_modules source files. Each match's source directories go into the collector with its
  // current mappings, so tryAddLibraries can map them again.
  @NotNull
  private List<ScriptingLibraryModel> listOldLibraries(@NotNull NodeModulesDirsCollector collector) {
    return ReadAction.compute(() -> {
      List<ScriptingLibraryModel> result = ContainerUtil.newArrayList();
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      for (ScriptingLibraryModel library : libraryManager.getLibraries(ScriptingLibraryModel.LibraryLevel.PROJECT)) {
        ScriptingFrameworkDescriptor descriptor = library.getFrameworkDescriptor();
        boolean matches = descriptor != null && "node_modules".equals(descriptor.getFrameworkName()) && library.getName().endsWith(" node_modules");
        if (!matches && library.getName().startsWith("Node.js Dependencies for ")) {
          // check that it has only node_modules, to be sure
          matches = library.getSourceFiles().stream().allMatch((sourceFile) -> !sourceFile.isValid() || isNodeModulesDir(sourceFile));
        }
        if (matches) {
          result.add(library);
          List<VirtualFile> mappings = getLibraryMappings().getMappingsByLibraryName(library.getName());
          for (VirtualFile file : library.getSourceFiles()) {
            collector.add(file, mappings);
          }
        }
      }
      return result;
    });
  }

  // Claims each directory that is not application source through putIfAbsent, then associates the
  // claimed directories with their library names from a fresh snapshot inside one write action.
  private void tryAddLibraries(@NotNull Collection<DirInfo> infos) {
    List<DirInfo> infosToProcess = ContainerUtil.newSmartList();
    for (DirInfo info : infos) {
      if (info.myForceAddMappings || !myHandledNodeModulesDirs.containsKey(info.myNodeModulesDir)) {
        if (!isForApplicationSourceCode(info.myNodeModulesDir)) {
          // Only the caller whose putIfAbsent inserts the directory processes it, so repeated or
          // concurrent calls handle each directory once.
          if (myHandledNodeModulesDirs.putIfAbsent(info.myNodeModulesDir, true) == null) {
            infosToProcess.add(info);
          }
        }
      }
    }
    if (infosToProcess.isEmpty()) {
      return;
    }
    // Reset before rebuilding so the new snapshot includes the directories just claimed. The task
    // below uses this snapshot even if a later reset replaces it.
    resetSnapshot();
    NodeModulesLibrariesSnapshot snapshot = getOrCreateSnapshot();
    Runnable task = () -> {
      WriteAction.run(() -> {
        if (myProject.isDisposed()) {
          return;
        }
        synchronized (myTestQueueLock) {
          myTestQueue = ContainerUtil.newArrayList();
        }
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        // Pending library changes are committed before libraries are looked up by name below.
        libraryManager.commitChanges();
        for (DirInfo info : infosToProcess) {
          VirtualFile nodeModulesDir = info.myNodeModulesDir;
          String libraryName = snapshot.findLibraryName(nodeModulesDir);
          // A directory the snapshot cannot name is skipped, but it stays in the handled set.
          if (libraryName == null) {
            LOG.warn("No library name calculated for " + nodeModulesDir.getPath());
            continue;
          }
          List<VirtualFile> mappings = info.myMappings;
          // Empty mappings only reach the log line. A library missing from the manager is skipped
          // with a warning.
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
        libraryManager.commitChanges();
        List<Runnable> runnables;
        // Drains the queued tasks and sets the queue back to null. They then run inside this same
        // write action.
        synchronized (myTestQueueLock) {
          runnables = ContainerUtil.newArrayList(myTestQueue);
          myTestQueue = null;
        }
        for (Runnable runnable : runnables) {
          runnable.run();
        }
      });
    };
    // In unit test mode a task arriving while another runs is queued, and otherwise it runs
    // synchronously through invokeAndWait. Outside tests it is submitted as a transaction.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      boolean done = false;
      synchronized (myTestQueueLock) {
        if (myTestQueue != null) {
          myTestQueue.add(task);
          done = true;
        }
      }
      if (!done) {
        ApplicationManager.getApplication().invokeAndWait(task);
      }
    }
    else {
      TransactionGuard.submitTransaction(myProject, task);
    }
  }

  // If another thread installs a snapshot first, compareAndSet fails and that snapshot is returned
  // instead. If a reset clears it again before the read, the loop builds another.
  @NotNull
  private NodeModulesLibrariesSnapshot getOrCreateSnapshot() {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    while (snapshot == null) {
      snapshot = new NodeModulesLibrariesSnapshot(myProject, myHandledNodeModulesDirs.keySet(), myPackageJsonFileManager.getValidPackageJsonFiles());
      mySnapshotRef.compareAndSet(null, snapshot);
      snapshot = mySnapshotRef.get();
    }
    return snapshot;
  }

  // Records package.json data, enabling the dependency-change and removal handling below for that
  // file.
  public void setProvidedPackageJsonRoots(@NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    myDataByPackageJsonMap.put(packageJson, data);
  }

  // The second argument tells the file manager whether any node_modules directory is already
  // handled. A node_modules found for the package.json is then handled as newly added.
  private void handleAddingPackageJson(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      myPackageJsonFileManager.onPackageJsonAdded(packageJson, !myHandledNodeModulesDirs.isEmpty());
      myPackageJsonUpdateNotifier.onPackageJsonAdded(packageJson);
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        handleAddingNodeModulesDir(nodeModulesDir);
      }
    }
  }

  // Removes the library for the matching node_modules only if data had been recorded for this
  // package.json. The file manager is told in every case.
  private void handleRemovingPackageJson(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      myPackageJsonFileManager.onPackageJsonRemoved(packageJson);
      if (myDataByPackageJsonMap.remove(packageJson) != null) {
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        if (nodeModulesDir != null && nodeModulesDir.isValid()) {
          LOG.info("Removing node_modules library as " + packageJson.getPath() + " removed");
          myHandledNodeModulesDirs.remove(nodeModulesDir);
          resetSnapshot();
          myLibrariesUpdater.request();
        }
      }
    }
  }

  // Forwards the change to the file manager, the notifier and any existing snapshot. A library
  // update is requested only when the recorded data's full dependency set differs from the new
  // one.
  private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson) && !myProject.isDisposed()) {
      myPackageJsonFileManager.onPackageJsonContentChanged(packageJson);
      myPackageJsonUpdateNotifier.onPackageJsonContentChanged(packageJson);
      NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
      if (snapshot != null) {
        snapshot.onPackageJsonFileChanged(packageJson);
      }
      PackageJsonData oldData = myDataByPackageJsonMap.get(packageJson);
      if (oldData != null) {
        PackageJsonData newData = PackageJsonUtil.getOrCreateData(packageJson);
        if (!newData.getAllDependencies().equals(oldData.getAllDependencies())) {
          LOG.info("Updating node_modules library as " + packageJson.getPath() + " changed");
          // Storing the new data means a later edit with the same dependencies does not request
          // again.
          myDataByPackageJsonMap.put(packageJson, newData);
          myLibrariesUpdater.request();
        }
      }
    }
  }

  // Ignored unless the file is a node_modules directory and the project is still open.
  private void handleAddingNodeModulesDir(@NotNull VirtualFile file) {
    if (isNodeModulesDir(file) && !myProject.isDisposed()) {
      tryAddNodeModulesDir(file);
    }
  }

  // Raises the directory to its outermost node_modules inside content roots and adds it with a
  // mapping to that directory's parent. Directories outside content, or already part of a library,
  // are skipped.
  public void tryAddNodeModulesDir(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
    if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir) && !myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
      tryAddLibraries(Collections.singletonList(new DirInfo(topLevelNodeModulesDir, true)));
    }
  }

  // Only a directory that was in the handled set resets the snapshot and requests a commit.
  private void handleRemovingNodeModulesDir(@NotNull VirtualFile file) {
    if (isNodeModulesDir(file) && myHandledNodeModulesDirs.remove(file) != null) {
      resetSnapshot();
      myLibrariesUpdater.request();
    }
  }

  // The next getOrCreateSnapshot call builds a new snapshot from the current state.
  public void resetSnapshot() {
    mySnapshotRef.set(null);
  }

  public void requestLibrariesUpdate() {
    myLibrariesUpdater.request();
  }

  // Checks the file against the cached content roots instead of querying the file index.
  boolean isUnderContentRoots(@NotNull VirtualFile file) {
    return VfsUtilCore.isUnder(file, myContentRootsCachedValue.getValue());
  }

  // With no snapshot there is nothing to update, because the next build reads the current state.
  private void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    if (snapshot != null) {
      snapshot.onFileCreatedOrDeleted(file);
    }
  }

  // A node_modules directory with the files to map to its library. myForceAddMappings is true only
  // for directories coming from tryAddNodeModulesDir.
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
     * Maps to the parent directory, and createMaybeSingletonList gives an empty list when there is
     * no parent.
     */
    DirInfo(@NotNull VirtualFile nodeModulesDir, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = ContainerUtil.createMaybeSingletonList(nodeModulesDir.getParent());
      myForceAddMappings = forceAddMappings;
    }
  }

  // Gathers node_modules directories for onProjectOpened, keyed by directory. The first DirInfo
  // added for a directory wins.
  private class NodeModulesDirsCollector {
    private final Map<VirtualFile, DirInfo> myInfos = ContainerUtil.newHashMap();

    public void add(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings) {
      add(new DirInfo(nodeModulesDir, mappings, false));
    }

    public void add(@NotNull VirtualFile nodeModulesDir) {
      add(new DirInfo(nodeModulesDir, false));
    }

    private void add(@NotNull DirInfo nodeModulesInfo) {
      VirtualFile nodeModulesDir = nodeModulesInfo.myNodeModulesDir;
      // Non-node_modules files, such as other library source files, and repeated directories are
      // ignored.
      if (isNodeModulesDir(nodeModulesDir) && !myInfos.containsKey(nodeModulesDir)) {
        myInfos.put(nodeModulesDir, nodeModulesInfo);
      }
    }

    /**
     * Maps each collected directory to its outermost node_modules inside content roots, merging
     * duplicates and dropping those outside content. Ones already in a library are logged but
     * still returned.
     */
    public Collection<DirInfo> getTopLevelNodeModulesDirInfos() {
      return ReadAction.compute(() -> {
        if (myProject.isDisposed()) {
          return Collections.emptyList();
        }
        Set<VirtualFile> topLevelNodeModulesDirs = ContainerUtil.newHashSet();
        Set<VirtualFile> libraryDirsToWarn = ContainerUtil.newHashSet();
        for (DirInfo info : myInfos.values()) {
          VirtualFile nodeModulesDir = info.myNodeModulesDir;
          VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(nodeModulesDir);
          if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir)) {
            topLevelNodeModulesDirs.add(topLevelNodeModulesDir);
            if (myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
              libraryDirsToWarn.add(topLevelNodeModulesDir);
            }
          }
        }
        for (VirtualFile libraryDir : libraryDirsToWarn) {
          LOG.info("A library contains " + libraryDir);
        }
        // A collected DirInfo for the top-level directory keeps its mappings. Otherwise a new one
        // maps to the parent, so mappings recorded on nested directories are not carried up.
        return ContainerUtil.map2List(topLevelNodeModulesDirs, (dir) -> {
          DirInfo info = myInfos.get(dir);
          return info != null ? info : new DirInfo(dir, false);
        });
      });
    }
  }

  // A rename or move is handled as a removal before the event and an addition after it. A copy
  // only adds, and a delete only removes.
  private class PackageJsonListener implements VirtualFileListener {
    @Override
    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
      // Only a real name change counts, so the old name is removed here and the new one added in
      // propertyChanged.
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName())
          && !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleRemovingPackageJson(event.getFile());
        handleRemovingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName())
          && !Objects.equals(event.getOldValue(), event.getNewValue())) {
        handleAddingPackageJson(event.getFile());
        handleAddingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
      handlePackageJsonContentChanged(event.getFile());
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      // After disposal, creation events are ignored completely.
      if (myProject.isDisposed()) return;

      VirtualFile file = event.getFile();
      onFileCreatedOrDeleted(file);
      handleAddingPackageJson(file);

      // A new @types directory requests a library refresh even when nothing else changes.
      if (file.isDirectory() && StringUtil.equals("@types", file.getNameSequence())) {
        // a new @types directory appeared, so refresh libraries
        myLibrariesUpdater.request();
      }

      // A new node_modules is added directly. Any other new directory is scanned for nested
      // node_modules directories and package.json files.
      if (file.isDirectory()) {
        if (isNodeModulesDir(file)) {
          tryAddNodeModulesDir(file);
        }
        else {
          myScanner.findNodeModulesUnderDirectory(file, nodeModulesDir -> tryAddNodeModulesDir(nodeModulesDir), packageJsonFile -> {
            handleAddingPackageJson(packageJsonFile);
          });
        }
      }

      // In unit test mode, a file created inside a named node_modules library also requests a
      // library commit.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
        if (nodeModulesDir != null && getOrCreateSnapshot().findLibraryName(nodeModulesDir) != null) {
          myLibrariesUpdater.request();
        }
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
}
