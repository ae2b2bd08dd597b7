/*
 * Keeps a persisted set of top-level node_modules directories inside project content roots, and
 * registers each as a JavaScript library mapped to the directory that holds it. Directories enter
 * myHandledNodeModulesDirs through onProjectOpened, which scans content roots first and then the
 * filename index once indexing is done, or through the virtual file listener. They leave it when
 * roots change, when their package.json is removed, or when the directory is deleted, renamed or
 * moved. A lazily rebuilt snapshot built from that set answers library-name lookups and is dropped
 * by resetSnapshot after each change to the set. Library writes go through JSLibraryManager in
 * write actions, with commits scheduled through NodeModulesRequestMerger instances.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.ProjectTopics;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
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
import com.intellij.openapi.components.StoragePathMacros;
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
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds node_modules/ as a library and associates as a source code mapping.
 */
@State(name = "NodeModulesDirectoryManager", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class NodeModulesDirectoryManager implements PersistentStateComponent<Element> {

  /**
   * Directory name checked in fileCreated: creating a directory with exactly this name requests a
   * library commit.
   */
  public static final String TYPES_SCOPE_NAME = "@types";

  private static final Logger LOG = Logger.getInstance(NodeModulesDirectoryManager.class);
  /**
   * Element name under which getState writes each handled path and from which loadState reads them
   * back.
   */
  private static final String HANDLED_PATH = "handled-path";

  private final Project myProject;

  /**
   * Used as a concurrent set whose values are always true. putIfAbsent in tryAddLibraries lets
   * only the first registration of a directory count as new. The key set is the input to every
   * snapshot that getOrCreateSnapshot builds.
   */
  private final ConcurrentMap<VirtualFile, Boolean /*true*/> myHandledNodeModulesDirs = ContainerUtil.newConcurrentMap();
  /**
   * Exclude roots of all modules. The cached set is recomputed when ProjectRootManager, registered
   * as its dependency, reports a change.
   */
  private final CachedValue<Set<VirtualFile>> myProjectModelExcludedDirsCache;
  /**
   * Null means no current snapshot, and the next getOrCreateSnapshot builds one from the handled
   * directories.
   */
  private final AtomicReference<NodeModulesLibrariesSnapshot> mySnapshotRef = new AtomicReference<>();
  /**
   * Only package.json files recorded here through setProvidedPackageJsonRoots trigger removal or
   * dependency-change handling in the listener callbacks.
   */
  private final Map<VirtualFile, PackageJsonData> myDataByPackageJsonMap = ContainerUtil.newConcurrentMap();

  /**
   * Its action commits pending JSLibraryManager changes in a write action on the Swing thread,
   * with 300 passed as the delay.
   */
  private final NodeModulesRequestMerger myLibrariesUpdater;
  private final ProjectFileIndex myFileIndex;
  /**
   * Guard keyed by the class name; computeFileIndexExtensionPreventingRecursion uses this instance
   * as the recursion key.
   */
  private final RecursionGuard myRecursionGuard = RecursionManager.createGuard(getClass().getName());
  private final PackageJsonUpdateNotifier myPackageJsonUpdateNotifier;
  /**
   * Filled on the first getLibraryMappings call and reused after that.
   */
  @Nullable
  private JSLibraryMappings myLibraryMappings;

  /**
   * The constructor wires two schedulers: one commits library changes, the other runs rootsChanged
   * on a pooled thread after root events. It also subscribes to root changes and file events, both
   * for the project's lifetime.
   */
  public NodeModulesDirectoryManager(@NotNull Project project,
                                     @NotNull ProjectFileIndex fileIndex,
                                     @NotNull PackageJsonUpdateNotifier packageJsonUpdateNotifier) {
    myProject = project;
    myFileIndex = fileIndex;
    // The commit is skipped after disposal because the scheduled action may fire after the project
    // has closed.
    myLibrariesUpdater = new NodeModulesRequestMerger(project, Alarm.ThreadToUse.SWING_THREAD, 300, () -> WriteAction.run(() -> {
      if (!project.isDisposed()) {
        JSLibraryManager.getInstance(project).commitChanges();
      }
    }));

    myProjectModelExcludedDirsCache = createProjectModelExcludedDirsCache(project);
    // Root events arrive through the listener below and are only forwarded here, so the checks in
    // rootsChanged run on a pooled thread and not inside the listener.
    NodeModulesRequestMerger rootsChangedMerger = new NodeModulesRequestMerger(project,
                                                                               Alarm.ThreadToUse.POOLED_THREAD,
                                                                               100,
                                                                               this::rootsChanged);
    // Connecting with the project as parent disposable ends the subscription when the project is
    // disposed.
    myProject.getMessageBus().connect(project).subscribe(ProjectTopics.PROJECT_ROOTS, new ModuleRootListener() {
      @Override
      public void rootsChanged(ModuleRootEvent event) {
        rootsChangedMerger.request();
      }
    });
    // The listener is also tied to the project's disposal; it drives every handle* method below.
    VirtualFileManager.getInstance().addVirtualFileListener(new PackageJsonListener(), project);
    myPackageJsonUpdateNotifier = packageJsonUpdateNotifier;
  }

  @NotNull
  private static CachedValue<Set<VirtualFile>> createProjectModelExcludedDirsCache(@NotNull Project project) {
    return CachedValuesManager.getManager(project).createCachedValue(() -> {
      Set<VirtualFile> excluded = ReadAction.compute(() -> {
        if (project.isDisposed()) {
          return Collections.emptySet();
        }
        Set<VirtualFile> dirs = ContainerUtil.newHashSet();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          ContainerUtil.addAll(dirs, ModuleRootManager.getInstance(module).getExcludeRoots());
        }
        return dirs;
      });
      return CachedValueProvider.Result.create(excluded, ProjectRootManager.getInstance(project));
    }, false);
  }

  /**
   * Drops handled directories that no longer qualify, checking in order: invalid, outside content
   * roots, under an exclude root. Only the first matching reason is logged. With no removals,
   * neither the snapshot nor the libraries are touched.
   */
  protected void rootsChanged() {
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      // Reading the cached excludes here reuses the last computation unless the project roots have
      // changed since.
      Set<VirtualFile> excluded = myProjectModelExcludedDirsCache.getValue();
      List<Pair<VirtualFile, String>> toRemove = new SmartList<>();
      for (VirtualFile dir : myHandledNodeModulesDirs.keySet()) {
        if (!dir.isValid()) {
          toRemove.add(Pair.create(dir, "invalid directory"));
        }
        else if (myFileIndex.getContentRootForFile(dir, false) == null) {
          toRemove.add(Pair.create(dir, "out of content roots"));
        }
        else if (VfsUtilCore.isUnder(dir, excluded)) {
          toRemove.add(Pair.create(dir, "under excluded roots"));
        }
      }

      // Removals are collected first and applied afterwards, so each logged reason matches the
      // directory it was found for.
      if (!toRemove.isEmpty()) {
        for (Pair<VirtualFile, String> info : toRemove) {
          myHandledNodeModulesDirs.remove(info.first);
          LOG.info("Removed " + info.first.getPath() + ": " + info.second);
        }
        resetSnapshot();
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          // In unit test mode the request is posted to the EDT instead of being made directly from
          // this pooled thread.
          ApplicationManager.getApplication().invokeLater(myLibrariesUpdater::request);
        }
        else {
          myLibrariesUpdater.request();
        }
      }
    });
  }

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

  /**
   * Writes only still-valid handled paths. Sorting gives the same output whatever order the
   * concurrent map iterates in.
   */
  @Nullable
  @Override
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

  @Override
  public void loadState(@NotNull Element state) {
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, HANDLED_PATH);
    // The list is copied into a mutable one because removeNestedNodeModulesPaths sorts it and
    // removes entries in place.
    paths = ContainerUtil.newArrayList(paths);
    removeNestedNodeModulesPaths(paths);

    myHandledNodeModulesDirs.clear();
    for (String path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);

      if (file != null && file.isValid() && isNodeModulesDir(file)) {
        myHandledNodeModulesDirs.put(file, true);
      }
    }
  }


  /**
   * Once sorted, every path that starts with an earlier path follows it. prevPath stays on the
   * last kept path, so all of its descendants are dropped. Example: "/p/node_modules",
   * "/p/node_modules/a/node_modules" and "/p/node_modules/b/node_modules" reduce to just
   * "/p/node_modules".
   */
  private static void removeNestedNodeModulesPaths(@NotNull List<String> paths) {
    Collections.sort(paths);
    String prevPath = null;
    for (Iterator<String> i = paths.iterator(); i.hasNext(); ) {
      String path = i.next();
      // The test is a plain string prefix on sorted paths; an empty list or a single path is left
      // unchanged.
      if (prevPath != null && path.startsWith(prevPath)) {
        LOG.warn("Removing descendant " + path);
        i.remove();
      }
      else {
        prevPath = path;
      }
    }
  }

  @NotNull
  public List<NodeModulesLibraryDirectory> getNodeModulesDirectories() {
    // Builds the snapshot first if it was reset.
    return getOrCreateSnapshot().getLibraryDirs();
  }

  /**
   * True only when the snapshot knows the directory, the directory is not one for application
   * source code, and its library name has at least one mapping.
   */
  public boolean isNodeModulesLibraryDirWithMappings(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory dir = getOrCreateSnapshot().findLibraryDir(nodeModulesDir);
    return dir != null && !dir.isForApplicationSourceCode() && isLibraryWithMappings(dir);
  }

  public boolean isLibraryWithMappings(@NotNull NodeModulesLibraryDirectory libraryDirectory) {
    JSLibraryMappings mappings = getLibraryMappings();
    return !mappings.getMappingsByLibraryName(libraryDirectory.getLibraryName()).isEmpty();
  }

  @NotNull
  private JSLibraryMappings getLibraryMappings() {
    // The field is read once into a local, so the method returns a non-null value even if another
    // thread writes the field at the same time.
    JSLibraryMappings libraryMappings = myLibraryMappings;
    if (libraryMappings == null) {
      myLibraryMappings = libraryMappings = JSLibraryMappings.getInstance(myProject);
    }
    return libraryMappings;
  }

  public static boolean isNodeModulesDir(@NotNull VirtualFile dir) {
    // Exact, case-sensitive name match, and the file must be a directory.
    return dir.isDirectory() && StringUtil.equals("node_modules", dir.getNameSequence());
  }

  /**
   * Returns true when no package.json is found for the directory, or when the found package.json
   * is a valid directory rather than a file. tryAddLibraries does not map such directories to
   * libraries, although it still records them as handled.
   */
  public static boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
    return packageJson == null || (packageJson.isValid() && packageJson.isDirectory());
  }

  /**
   * Order matters here. First, stale libraries are removed, and their directories and mappings go
   * into the collector. Next, direct node_modules children of content roots are added, and because
   * the collector keeps the first entry per directory, restored mappings win. Finally, after
   * indexing, a full index search on a pooled thread adds the remaining directories.
   */
  public void onProjectOpened() {
    NodeModulesDirsCollector collector = new NodeModulesDirsCollector();
    removeOldLibraries(collector, () -> {
      detectNodeModulesInContentRoots(collector);
      tryAddLibraries(collector.getTopLevelNodeModulesDirInfos());
      DumbService.getInstance(myProject).runWhenSmart(
        () -> ApplicationManager.getApplication().executeOnPooledThread(
          () -> tryAddLibraries(findAllNodeModules(collector).getTopLevelNodeModulesDirInfos())));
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

  /**
   * Finds only node_modules directories that are immediate children of a content root; deeper ones
   * are left to the index search.
   */
  private void detectNodeModulesInContentRoots(@NotNull NodeModulesDirsCollector collector) {
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      for (Module module : ModuleManager.getInstance(myProject).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          VirtualFile nodeModulesDir = contentRoot.findChild("node_modules");
          if (nodeModulesDir != null && nodeModulesDir.isValid() && nodeModulesDir.isDirectory()) {
            collector.add(nodeModulesDir);
          }
        }
      }
    });
  }

  @Nullable
  private VirtualFile findTopLevelNodeModulesDirInsideContentRoots(@Nullable VirtualFile nodeModulesDir) {
    VirtualFile result = null;
    while (nodeModulesDir != null && myFileIndex.getContentRootForFile(nodeModulesDir, false) != null) {
      result = nodeModulesDir;
      nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(nodeModulesDir);
    }
    return result;
  }

  /**
   * With no stale libraries, onDone runs at once on the caller's thread. Otherwise the removal
   * runs later in a write action on the EDT, and is skipped if the project is disposed. onDone
   * then runs on a pooled thread after the commit, so it must cope with either thread.
   */
  private void removeOldLibraries(@NotNull NodeModulesDirsCollector collector, @NotNull Runnable onDone) {
    List<ScriptingLibraryModel> libraries = listOldLibraries(collector);
    if (libraries.isEmpty()) {
      onDone.run();
    }
    else {
      ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        JSLibraryMappings libraryMappings = getLibraryMappings();
        for (ScriptingLibraryModel library : libraries) {
          // Every mapping of the library is dissociated before the library itself is removed.
          Collection<VirtualFile> files = libraryMappings.getMappingsByLibraryName(library.getName());
          for (VirtualFile file : files) {
            libraryMappings.disassociate(file, library.getName());
          }
          libraryManager.removeLibrary(library);
          LOG.info("Removed library '" + library.getName() + "'");
        }
        libraryManager.commitChanges();
        // onDone starts only after the commit, so re-adding libraries never races with the
        // removals above.
        ApplicationManager.getApplication().executeOnPooledThread(onDone);
      }), ModalityState.NON_MODAL, myProject.getDisposed());
    }
  }

  @NotNull
  private List<ScriptingLibraryModel> listOldLibraries(@NotNull NodeModulesDirsCollector collector) {
    return ReadAction.compute(() -> {
      List<ScriptingLibraryModel> result = ContainerUtil.newArrayList();
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      ScriptingLibraryModel[] libraries = libraryManager.getLibraries(ScriptingLibraryModel.LibraryLevel.PROJECT);
      for (ScriptingLibraryModel library : libraries) {
        ScriptingFrameworkDescriptor descriptor = library.getFrameworkDescriptor();
        boolean matches = descriptor != null && "node_modules".equals(descriptor.getFrameworkName()) &&
                          library.getName().endsWith(" node_modules");
        if (!matches && library.getName().startsWith("Node.js Dependencies for ")) {
          matches = library.getSourceFiles().stream().allMatch(file -> !file.isValid() || isNodeModulesDir(file));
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

  /**
   * Registers each directory as handled. A directory continues only if it was newly added or its
   * info forces mappings, and it is not one for application source code. If none continue, nothing
   * is scheduled.
   */
  private void tryAddLibraries(@NotNull final Collection<DirInfo> infos) {
    final List<DirInfo> infosToProcess = ContainerUtil.newSmartList();
    for (final DirInfo info : infos) {
      boolean added = myHandledNodeModulesDirs.putIfAbsent(info.myNodeModulesDir, true) == null;
      if (added || info.myForceAddMappings) {
        if (!isForApplicationSourceCode(info.myNodeModulesDir)) {
          infosToProcess.add(info);
        }
      }
    }

    if (infosToProcess.isEmpty()) {
      return;
    }

    // make sure that we capture snapshot after the directories were added to myHandledNodeModulesDirs
    // so that dirs are passed to the snapshot constructor through this.myHandledNodeModulesDirs
    resetSnapshot();
    final NodeModulesLibrariesSnapshot snapshot = getOrCreateSnapshot();
    // The task commits pending changes, associates each directory's mappings under the name the
    // snapshot computes, then commits again. The snapshot was taken before scheduling, so it
    // includes the directories just registered.
    final Runnable task = () -> WriteAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      // commit pending changes first
      libraryManager.commitChanges();
      for (DirInfo info : infosToProcess) {
        final VirtualFile nodeModulesDir = info.myNodeModulesDir;
        final String libraryName = snapshot.findLibraryName(nodeModulesDir);

        // A directory the snapshot gives no name to is skipped; its mappings are not applied.
        if (libraryName == null) {
          LOG.warn("No library name calculated for " + nodeModulesDir.getPath());
          continue;
        }

        final List<VirtualFile> mappings = info.myMappings;
        // An empty mapping list needs no library lookup and is only logged.
        if (!mappings.isEmpty()) {
          final ScriptingLibraryModel library = libraryManager.getLibraryByName(libraryName);
          // The library must already exist in the manager under the computed name; otherwise its
          // mappings are skipped with a warning.
          if (library == null) {
            LOG.warn("Cannot find library by name " + libraryName + ", " + nodeModulesDir.getPath());
            continue;
          }

          for (VirtualFile mapping : mappings) {
            libraryManager.getLibraryMappings().associate(mapping, libraryName, true);
          }
        }
        LOG.info("Associate " + libraryName + " with " + mappings);
      }
      // commit library mappings
      libraryManager.commitChanges();
    });

    // Tests run the task synchronously through invokeAndWait, so results are visible when the
    // method returns; otherwise it is submitted as a transaction.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().invokeAndWait(task);
    }
    else {
      TransactionGuard.submitTransaction(myProject, task);
    }
  }

  @NotNull
  private NodeModulesLibrariesSnapshot getOrCreateSnapshot() {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    while (snapshot == null) {
      snapshot = new NodeModulesLibrariesSnapshot(myProject, myHandledNodeModulesDirs.keySet());
      mySnapshotRef.compareAndSet(null, snapshot);
      snapshot = mySnapshotRef.get();
    }
    return snapshot;
  }

  /**
   * Recording the data enables handleRemovingPackageJson and handlePackageJsonContentChanged for
   * this file.
   */
  public void setProvidedPackageJsonRoots(@NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    myDataByPackageJsonMap.put(packageJson, data);
  }

  private void handleAddingPackageJson(@NotNull VirtualFile packageJson) {
    // After notifying, the node_modules directory found for this package.json goes through the
    // same path as a newly created node_modules directory.
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      myPackageJsonUpdateNotifier.onPackageJsonAdded(packageJson);
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        handleAddingNodeModulesDir(nodeModulesDir);
      }
    }
  }

  private void handleRemovingPackageJson(@NotNull VirtualFile packageJson) {
    if (PackageJsonUtil.isPackageJsonFile(packageJson)) {
      // An unrecorded package.json is ignored completely, so its node_modules directory stays
      // handled.
      if (myDataByPackageJsonMap.remove(packageJson) == null) {
        return;
      }
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
      if (nodeModulesDir != null && nodeModulesDir.isValid()) {
        LOG.info("Removing node_modules library as " + packageJson.getPath() + " removed");
        // The directory is unregistered before the commit request and the snapshot reset, so a
        // rebuilt snapshot no longer includes it.
        myHandledNodeModulesDirs.remove(nodeModulesDir);
        myLibrariesUpdater.request();
        resetSnapshot();
      }
    }
  }

  private void handlePackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    // The snapshot is told about every content change, recorded or not. A library update is
    // requested only for a recorded package.json whose dependency set has changed.
    if (PackageJsonUtil.isPackageJsonFile(packageJson) && !myProject.isDisposed()) {
      myPackageJsonUpdateNotifier.onPackageJsonContentChanged(packageJson);
      NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
      if (snapshot != null) {
        snapshot.onPackageJsonFileChanged(packageJson);
      }
      PackageJsonData oldData = myDataByPackageJsonMap.get(packageJson);

      if (oldData == null) {
        return;
      }

      PackageJsonData newData = PackageJsonUtil.getOrCreateData(packageJson);
      if (!newData.getAllDependencies().equals(oldData.getAllDependencies())) {
        LOG.info("Updating node_modules library as " + packageJson.getPath() + " changed");
        // Storing the new data means the next change is compared against this version, not the
        // first recorded one.
        myDataByPackageJsonMap.put(packageJson, newData);
        myLibrariesUpdater.request();
      }
    }
  }

  /**
   * Only the outermost node_modules inside content roots is considered, and only if it is in
   * content and not inside a library. The forced DirInfo maps the directory's parent even if it
   * was handled already.
   */
  private void handleAddingNodeModulesDir(@NotNull VirtualFile file) {
    if (isNodeModulesDir(file) && !myProject.isDisposed()) {
      VirtualFile topLevelNodeModulesDir = findTopLevelNodeModulesDirInsideContentRoots(file);

      if (topLevelNodeModulesDir != null && myFileIndex.isInContent(topLevelNodeModulesDir) &&
          !myFileIndex.isInLibrary(topLevelNodeModulesDir)) {
        tryAddLibraries(Collections.singletonList(new DirInfo(topLevelNodeModulesDir, true)));
      }
    }
  }

  /**
   * Only a directory that is itself in the handled set triggers a reset and a commit request.
   */
  private void handleRemovingNodeModulesDir(@NotNull VirtualFile file) {
    if (isNodeModulesDir(file)) {
      if (myHandledNodeModulesDirs.remove(file) != null) {
        resetSnapshot();
        myLibrariesUpdater.request();
      }
    }
  }

  /**
   * Any later lookup rebuilds the snapshot from the current handled set.
   */
  public void resetSnapshot() {
    mySnapshotRef.set(null);
  }

  /**
   * Does nothing when no snapshot exists; the next one is built from current state anyway.
   */
  private void onFileCreatedOrDeleted(@NotNull VirtualFile file) {
    NodeModulesLibrariesSnapshot snapshot = mySnapshotRef.get();
    if (snapshot != null) {
      snapshot.onFileCreatedOrDeleted(file);
    }
  }

  /**
   * One node_modules directory, the directories to map to its library, and whether tryAddLibraries
   * applies the mappings even when the directory is already handled.
   */
  private static class DirInfo {
    private final VirtualFile myNodeModulesDir;
    private final List<VirtualFile> myMappings;
    private final boolean myForceAddMappings;

    public DirInfo(@NotNull VirtualFile nodeModulesDir, @NotNull List<VirtualFile> mappings, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = mappings;
      myForceAddMappings = forceAddMappings;
    }

    /**
     * The default mapping is the directory's parent; when there is no parent the list is empty.
     */
    public DirInfo(@NotNull VirtualFile nodeModulesDir, boolean forceAddMappings) {
      myNodeModulesDir = nodeModulesDir;
      myMappings = ContainerUtil.createMaybeSingletonList(nodeModulesDir.getParent());
      myForceAddMappings = forceAddMappings;
    }
  }

  /**
   * Collects candidate directories keyed by directory. Non-node_modules files are ignored, and the
   * first info added for a directory is kept.
   */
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
      if (isNodeModulesDir(nodeModulesDir)) {
        if (!myInfos.containsKey(nodeModulesDir)) {
          myInfos.put(nodeModulesDir, nodeModulesInfo);
        }
      }
    }

    /**
     * Replaces each collected directory with its outermost content-root ancestor, and the set
     * merges duplicates. The collected info is kept when that ancestor was itself collected;
     * otherwise a default unforced info is made. Directories inside libraries are still returned
     * and only logged.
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
        return ContainerUtil.map2List(topLevelNodeModulesDirs, dir -> {
          DirInfo info = myInfos.get(dir);
          return info != null ? info : new DirInfo(dir, false);
        });
      });
    }
  }

  /**
   * Renames and moves are handled as a removal before the event and an addition after it, both on
   * the same VirtualFile, so the old and new name or location are each checked.
   */
  private class PackageJsonListener implements VirtualFileListener {
    @Override
    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
      // Before the change the file still has its old name, so it is matched as package.json or
      // node_modules under that name.
      if ("name".equals(event.getPropertyName())) {
        handleRemovingPackageJson(event.getFile());
        handleRemovingNodeModulesDir(event.getFile());
      }
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      if ("name".equals(event.getPropertyName())) {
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
      VirtualFile file = event.getFile();
      onFileCreatedOrDeleted(file);
      handleAddingPackageJson(file);
      if (file.isDirectory() && StringUtil.equals(TYPES_SCOPE_NAME, file.getNameSequence())) {
        myLibrariesUpdater.request();
      }
      handleAddingNodeModulesDir(file);

      // A new directory may already contain node_modules directories deeper down. The walk handles
      // each one it meets and returns false for it, so the walk does not go past it.
      if (file.isDirectory()) {
        Runnable iterateRunnable = () -> {
          myFileIndex.iterateContentUnderDirectory(file, descendant -> true, child -> {
            if (isNodeModulesDir(child)) {
              handleAddingNodeModulesDir(child);
              return false;
            }
            return true;
          });
        };
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          iterateRunnable.run();
        }
        else {
          // Outside tests the walk runs on a pooled thread under a read action and is skipped if
          // the project is disposed by then.
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ReadAction.run(() -> {
              if (!myProject.isDisposed()) {
                iterateRunnable.run();
              }
            });
          });
        }
      }

      // in tests, refresh libraries when a file appears inside a node_modules directory known to the snapshot
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // Tests also request a commit when the new file lies under a node_modules directory the
        // snapshot gives a library name.
        VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
        if (nodeModulesDir != null && getOrCreateSnapshot().findLibraryName(nodeModulesDir) != null) {
          myLibrariesUpdater.request();
        }
      }
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
      // The snapshot is updated first, then package.json removal and node_modules removal are each
      // tried on the same file.
      onFileCreatedOrDeleted(event.getFile());
      handleRemovingPackageJson(event.getFile());
      handleRemovingNodeModulesDir(event.getFile());
    }

    @Override
    public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
      // Like the rename case, the removal runs before the move while the file is still at its old
      // location.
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
      // A copy adds the new file only; the source stays as it was.
      handleAddingPackageJson(event.getFile());
      handleAddingNodeModulesDir(event.getFile());
    }
  }
}
