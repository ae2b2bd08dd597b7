/*
 * Keeps a directed graph of files and the files each one reaches through its imports, as reported
 * by a TypeScriptFileImports searcher, with edges stored as int id lists in both directions. The
 * graph is built lazily: each public query first calls initialize, which under the write lock
 * walks breadth-first from the searcher's root files and asks the searcher for each new file's out
 * files. Queries take the read lock and return fresh sets of files, so callers can iterate them
 * after the lock is released. recalculateEdges replaces one known file's out edges, walks any
 * newly reached files, then drops nodes no longer reachable from the roots.
 */
package com.intellij.lang.typescript.tsconfig.graph;

import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.util.graph.Graph;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptImportGraph implements Graph<VirtualFile> {

  /**
   * Shared result of getOrDefault for ids with no list; add is overridden to throw so nothing can
   * be stored into this one instance that every missing key shares.
   */
  private static final TIntArrayList EMPTY_VALUE = new TIntArrayList() {
    @Override
    public void add(int val) {
      throw new IllegalStateException("Default list must be immutable");
    }
  };

  /**
   * Ids of the searcher's root files, set by the build and null after resetGraph; reachability
   * pruning starts from these.
   */
  private int[] myRootNodes; // modified under write lock

  /**
   * Each edge is stored twice, as the target id in the source's out list and as the source id in
   * the target's in list; removeOutNodesRecursive requires both sides to match.
   */
  @NotNull
  private final TIntObjectHashMap<TIntArrayList> myOutEdges; // mapping from Node id to its out nodes (computed from raw data)
  @NotNull
  private final TIntObjectHashMap<TIntArrayList> myInEdges; // mapping from Node id to its in nodes (computed from raw data)
  /**
   * Its key set is the set of nodes; ids come from getFileId.
   */
  @NotNull
  private final TIntObjectHashMap<VirtualFile> myIds; // mapping from generated Id to a Node

  @NotNull
  private final TypeScriptFileImports mySearcher;

  /**
   * Set only after a complete build and cleared by resetGraph; read without the lock for the fast
   * path in initialize.
   */
  private final AtomicBoolean myInitialized;
  private final ReentrantReadWriteLock myLock;

  public TypeScriptImportGraph(@NotNull TypeScriptFileImports searcher) {
    myInitialized = new AtomicBoolean(false);
    myLock = new ReentrantReadWriteLock();


    myOutEdges = new TIntObjectHashMap<>();
    myInEdges = new TIntObjectHashMap<>();

    mySearcher = searcher;
    myIds = new TIntObjectHashMap<>();
  }

  public TypeScriptImportGraph initialize() {
    initialize(false);
    return this;
  }

  /**
   * Returns true when the graph was already built, and false both when this call built it and when
   * tryOnly finds the write lock busy.
   */
  public boolean initialize(boolean tryOnly) {
    if (myInitialized.get()) {
      return true;
    }

    Lock writeLock = myLock.writeLock();
    if (tryOnly) {
      if (!writeLock.tryLock()) {
        return false;
      }
      return runUnderWriteLock(writeLock);
    }

    // Blocks until the write lock is held, checking for cancellation while it waits in 10
    // millisecond steps, so a cancelled caller throws instead of waiting out a long build.
    ProgressIndicatorUtils.awaitWithCheckCanceled(writeLock, 10, TimeUnit.MILLISECONDS);
    return runUnderWriteLock(writeLock);
  }

  private boolean runUnderWriteLock(@NotNull Lock writeLock) {
    try {
      if (myInitialized.get()) {
        return true; // some thread is faster
      }

      logStartGraphBuilding(mySearcher);

      Set<VirtualFile> files = mySearcher.getRootFiles();
      myRootNodes = extractIdsForFiles(files);

      ProgressManager.checkCanceled();

      // Passing true makes the walk check for cancellation on each file, and the catch below turns
      // that into a full reset.
      add(files, true);

      myInitialized.set(true);
      logEndGraphBuilding(this);
    }
    catch (ProcessCanceledException e) {
      // Clears the partly built maps so the next initialize starts from nothing; resetGraph takes
      // the write lock again, which works because the lock is reentrant and still held here.
      resetGraph();
      throw e;
    }
    finally {
      writeLock.unlock();
    }
    return false;
  }


  /**
   * Ids follow the collection's iteration order.
   */
  private static int[] extractIdsForFiles(@NotNull Collection<VirtualFile> files) {
    return StreamEx.of(files)
      .mapToInt(file -> getFileId(file))
      .toArray();
  }

  // returned collection ids NOT concurrency aware
  @NotNull
  public Collection<VirtualFile> getRoots() {
    initialize();

    Lock lock = myLock.readLock();
    lock.lock();
    try {
      // Copying under the read lock gives the caller a set that later writes do not change.
      return copyAsFiles(myRootNodes);
    }
    finally {
      lock.unlock();
    }
  }

  @NotNull
  private Set<VirtualFile> copyAsFiles(int @NotNull [] elements) {
    return IntStream.of(elements).mapToObj(el -> getNode(el)).collect(Collectors.toSet());
  }

  public boolean isInitialized() {
    return myInitialized.get();
  }

  @Override
  @NotNull
  public Set<VirtualFile> getNodes() {
    initialize();

    Lock lock = myLock.readLock();
    lock.lock();
    try {
      return copyAsFiles(myIds.keys());
    }
    finally {
      lock.unlock();
    }
  }

  public boolean containsFile(@NotNull VirtualFile file) {
    return containsId(getFileId(file));
  }

  public boolean containsId(int fileId) {
    initialize();

    Lock lock = myLock.readLock();
    lock.lock();
    try {
      return myIds.contains(fileId);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * validate throws IllegalStateException when the graph is not built or the file is not yet a
   * node, so only files already in the graph can be updated.
   */
  public void recalculateEdges(@NotNull VirtualFile file) {
    logStartGraphUpdating(this, file);
    initialize();

    validate(file);

    Set<VirtualFile> newFiles = mySearcher.getOutFiles(file);
    recalculateEdges(file, newFiles);

    logEndGraphUpdating(this);
  }

  @NotNull
  @Override
  public Iterator<VirtualFile> getIn(@NotNull VirtualFile file) {
    initialize();
    // A file not in the graph yields an empty iterator, because getOrDefault falls back to the
    // empty list.
    return getValueUnderLock(file, myInEdges).iterator();
  }

  @NotNull
  @Override
  public Iterator<VirtualFile> getOut(@NotNull VirtualFile file) {
    initialize();
    return getValueUnderLock(file, myOutEdges).iterator();
  }

  @NotNull
  public final TypeScriptFileImports getFileImports() {
    return mySearcher;
  }

  @NotNull
  private Set<VirtualFile> getValueUnderLock(@NotNull VirtualFile file, TIntObjectHashMap<TIntArrayList> mapFrom) {
    Lock lock = myLock.readLock();
    lock.lock();
    try {
      TIntArrayList result = getOrDefault(mapFrom, getFileId(file));
      return copyAsFiles(result.toNativeArray());
    }
    finally {
      lock.unlock();
    }
  }

  public boolean includesInPattern(@NotNull VirtualFile file) {
    return mySearcher.includesInPattern(file);
  }

  /**
   * The comparison runs under the read lock only; the write lock is taken only when the sets
   * differ.
   */
  private void recalculateEdges(@NotNull VirtualFile file, @NotNull Set<VirtualFile> newOutFiles) {
    int fileId = getFileId(file);
    Set<VirtualFile> oldOutFiles = getValueUnderLock(file, myOutEdges);

    // Order is ignored: old {a, b} and new {b, a} return here, while old {a, b} and new {a, c}
    // rebuild the edges.
    if (oldOutFiles.size() == newOutFiles.size() && newOutFiles.containsAll(oldOutFiles)) {
      return;
    }

    Lock lock = myLock.writeLock();
    lock.lock();
    try {
      // Old out edges and their back edges go first, then the new edges are added, and pruning
      // runs last, so nodes reached only through the old edges are dropped while nodes still
      // reached stay.
      removeOutNodesRecursive(fileId);

      add(file, newOutFiles);
      removeNotAvailableFromRoots();

      // Roots are always in the reachable set, so pruning never removes them and the node count
      // stays at least the root count.
      assert myIds.size() >= myRootNodes.length;
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Puts the file in myIds, records its new out and in edges, then walks the targets; targets
   * already in myIds are skipped by the walk, so only newly seen files are searched.
   */
  private void add(@NotNull VirtualFile file,
                   @NotNull Collection<VirtualFile> newOutFiles /* could be originated from mySearcher.getOutFiles */) {
    int fileId = getFileId(file);

    myIds.put(fileId, file);
    addEdges(myOutEdges, file, newOutFiles);

    ArrayList<VirtualFile> toCheck = new ArrayList<>(newOutFiles.size());
    newOutFiles.forEach(el -> {
      toCheck.add(el);
      addEdge(myInEdges, el, fileId);
    });

    // No cancellation checks here, so the update runs to the end under the write lock; there is no
    // reset path like the one in runUnderWriteLock.
    add(toCheck, false);
  }

  @NotNull
  private static TIntArrayList getOrDefault(@NotNull TIntObjectHashMap<TIntArrayList> map, int value) {
    TIntArrayList list = map.get(value);
    return list == null ? EMPTY_VALUE : list;
  }

  /**
   * Removes every out edge of one node: each target's in list loses one entry of fileId, then the
   * node's own out list is emptied; the targets themselves stay in myIds.
   */
  private void removeOutNodesRecursive(int fileId) {
    TIntArrayList oldOut = getOrDefault(myOutEdges, fileId);
    oldOut.forEach(oldDestination -> {
      TIntArrayList inForOldValue = getOrDefault(myInEdges, oldDestination);
      int index = inForOldValue.indexOf(fileId);

      // A missing back edge means the two maps disagree, so the method fails with both paths in
      // the message.
      if (index == -1) {
        VirtualFile node = getNode(oldDestination);
        assert node != null;

        VirtualFile fileNode = getNode(fileId);
        assert fileNode != null;

        throw new IllegalStateException("Inconsistent graph in: " + fileNode.getPath() + " out: " + node.getPath());
      }
      inForOldValue.remove(index);

      return true;
    });

    // The size test keeps clear away from empty lists, the shared EMPTY_VALUE among them.
    if (oldOut.size() > 0) {
      oldOut.clear();
    }
  }

  private void removeNotAvailableFromRoots() {
    Set<VirtualFile> availableFromRoot = getAvailableFromRoots();

    // Reachable nodes are a subset of myIds, so equal sizes mean nothing to drop: 5 ids with 5
    // reachable returns here, while 5 ids with 4 reachable removes one node.
    if (availableFromRoot.size() == myIds.size()) {
      return;
    }

    int[] idsBefore = myIds.keys();
    Set<VirtualFile> toRemove = new HashSet<>(copyAsFiles(idsBefore));
    toRemove.removeAll(availableFromRoot);

    // drop edges and ids of nodes that are no longer reachable from the roots, first their back
    // edges in the nodes they point to (a node that stays keeps no in edge from a dropped one)
    toRemove.forEach(el -> removeOutNodesRecursive(getFileId(el)));
    // No surviving node points to a dropped one, since whatever a reachable node points to is
    // reachable, so only the dropped nodes' own map entries need removing.
    toRemove.forEach(el -> {
      int elId = getFileId(el);
      myOutEdges.remove(elId);
      myInEdges.remove(elId);
    });

    // Ids go last because removeOutNodesRecursive looks nodes up by id in its error path.
    toRemove.forEach(el -> {
      VirtualFile file = myIds.remove(getFileId(el));
    });
  }

  private void validate(@NotNull VirtualFile file) throws IllegalArgumentException {
    if (!myInitialized.get()) {
      throw new IllegalStateException("The graph is not initialized");
    }

    if (!myIds.contains(getFileId(file))) {
      throw new IllegalStateException("No such node present in the graph");
    }
  }

  @Nullable
  private VirtualFile getNode(int id) {
    return myIds.get(id);
  }

  @NotNull
  Set<VirtualFile> getAvailableFromRoots() {
    initialize();

    Deque<VirtualFile> toCheck = new ArrayDeque<>(copyAsFiles(myRootNodes));
    THashSet<VirtualFile> result = new THashSet<>();
    while (!toCheck.isEmpty()) {
      VirtualFile pop = toCheck.pop();
      if (!result.add(pop)) {
        continue;
      }

      TIntArrayList out = getOrDefault(myOutEdges, getFileId(pop));
      out.forEach(el -> {
        VirtualFile node = getNode(el);
        if (node == null) {
          throw new IllegalStateException("Graph is inconsistent. Out edges are missing");
        }

        toCheck.add(node);
        return true;
      });
    }
    return result;
  }

  private void add(@NotNull Collection<VirtualFile> toProcess, boolean checkCanceled) {
    Deque<VirtualFile> toCheck = new ArrayDeque<>(toProcess);
    while (!toCheck.isEmpty()) {
      if (checkCanceled) {
        ProgressManager.checkCanceled();
      }

      VirtualFile file = toCheck.pop();
      int fileId = getFileId(file);
      // Skipping known files stops cycles and keeps each file's out edges from being added twice.
      if (myIds.contains(fileId)) {
        continue;
      }

      myIds.put(fileId, file);

      Set<VirtualFile> outFiles = mySearcher.getOutFiles(file);
      addEdges(myOutEdges, file, outFiles);

      outFiles.forEach(el -> {
        toCheck.add(el);
        addEdge(myInEdges, el, fileId);
      });
    }
  }

  private static void addEdge(@NotNull TIntObjectHashMap<TIntArrayList> map, @NotNull VirtualFile key, int valueId) {
    TIntArrayList arr = getOrInitMapFor(map, key);
    arr.add(valueId);
  }

  @NotNull
  private static TIntArrayList getOrInitMapFor(@NotNull TIntObjectHashMap<TIntArrayList> map, @NotNull VirtualFile key) {
    int keyId = TypeScriptImportGraph.getFileId(key);

    TIntArrayList arr = map.get(keyId);
    if (arr == null) {
      arr = new TIntArrayList();
      map.put(keyId, arr);
    }
    return arr;
  }

  private static void addEdges(@NotNull TIntObjectHashMap<TIntArrayList> map,
                               @NotNull VirtualFile key,
                               @NotNull Collection<VirtualFile> values) {
    TIntArrayList arr = getOrInitMapFor(map, key);
    // Appends rather than replaces, so callers clear the list first or call this once per new
    // node.
    arr.add(values.stream().mapToInt(el -> getFileId(el)).toArray());
  }

  private static void logStartGraphBuilding(TypeScriptFileImports references) {
    if (!TypeScriptConfigGraphCache.LOG.isTraceEnabled()) {
      return;
    }
    TypeScriptConfigGraphCache.LOG.debug("Start building tsconfig graph. Refs: " + references.hashCode());
  }

  /**
   * Leaves myRootNodes null and the flag false, so the next query rebuilds through initialize.
   */
  public void resetGraph() {
    ReentrantReadWriteLock.WriteLock lock = myLock.writeLock();
    lock.lock();
    try {
      myInitialized.set(false);
      myIds.clear();
      myOutEdges.clear();
      myInEdges.clear();
      myRootNodes = null;
    }
    finally {
      lock.unlock();
    }
  }

  private static void logEndGraphBuilding(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
      return;
    }

    TypeScriptConfigGraphCache.LOG.debug("End building tsconfig graph");
    logGraphState(graph);
  }

  static void logStartGraphUpdating(@NotNull TypeScriptImportGraph graph, @NotNull VirtualFile file) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
      return;
    }
    TypeScriptConfigGraphCache.LOG.debug("Start updating tsconfig graph. Source: " + file.getName() + ". Nodes: " + graph.getNodes().size());
  }

  static void logEndGraphUpdating(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
      return;
    }

    TypeScriptConfigGraphCache.LOG.debug("End updating tsconfig graph");
    logGraphState(graph);
  }

  private static void logGraphState(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isTraceEnabled()) {
      return;
    }

    // Runs from logEndGraphBuilding while the write lock is held; getRoots and getNodes can still
    // take the read lock because a ReentrantReadWriteLock lets the writer acquire it.
    TypeScriptConfigGraphCache.LOG.trace(
      "Graph roots: " + graph.getRoots().size() + ", " +
      "nodes: " + graph.getNodes().size() + ", " +
      "available from roots: " + graph.getAvailableFromRoots().size()
    );
  }

  /**
   * Files that are not VirtualFileWithId are keyed by the hashCode of their path string, so the
   * same path gives the same id on each call.
   */
  public static int getFileId(@NotNull VirtualFile file) {
    if (file instanceof VirtualFileWithId) {
      return ((VirtualFileWithId)file).getId();
    }
    return file.getPath().hashCode();
  }
}
