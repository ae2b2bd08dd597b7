/*
 * Maintains a directed graph of TypeScript files, with an edge from each file to every file that
 * the TypeScriptFileImports searcher reports for it through getOutFiles, starting from the
 * searcher's root files. Nodes are stored by the int id from getFileId, and the out-edge and
 * in-edge maps mirror each other, so both getIn and getOut are plain lookups. Public queries build
 * the graph lazily through initialize, then read under the read lock and return copied
 * collections. recalculateEdges replaces one file's out-edges under the write lock, pulls in newly
 * reachable files, and prunes every node no longer reachable from the roots.
 */
package com.intellij.lang.typescript.tsconfig.graph;

import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.graph.Graph;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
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
     * Shared empty list that getOrDefault returns for ids with no edge list; add throws so no edge
     * can be written into it, and removeOutNodesRecursive checks size before clear so it stays
     * empty.
     */
    private static final TIntArrayList EMPTY_VALUE = new TIntArrayList() {
        @Override
        public void add(int val) {
            throw new IllegalStateException("Default list must be immutable");
        }
    };

    // roots should always be included in graph
    private int[] myRootNodes;

    /**
     * Maps a file id to the ids it imports; each entry is mirrored by the source id in the
     * target's myInEdges list, and removeOutNodesRecursive depends on that mirror.
     */
    @NotNull
    private final TIntObjectHashMap<TIntArrayList> myOutEdges;

    /**
     * Maps a file id to the ids of files whose out-edges point at it, with one entry per out-edge.
     */
    @NotNull
    private final TIntObjectHashMap<TIntArrayList> myInEdges;

    /**
     * Membership here, not in the edge maps, decides whether a file is a node and has already been
     * expanded by add.
     */
    @NotNull
    private final TIntObjectHashMap<VirtualFile> myIds;

    @NotNull
    private final TypeScriptFileImports mySearcher;

    /**
     * Read without the lock so calls on a built graph return at once; initialize and resetGraph
     * set it only while holding the write lock.
     */
    private final AtomicBoolean myInitialized = new AtomicBoolean(false);

    private final ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();

    public TypeScriptImportGraph(@NotNull TypeScriptFileImports searcher) {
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
     * Returns true once the graph is built; with tryOnly it returns false instead of waiting when
     * the write lock is not free, for example while another thread builds or reads. The flag is
     * checked again after locking because another thread may have finished the build while this
     * one waited.
     */
    public boolean initialize(boolean tryOnly) {
        if(myInitialized.get()) {
            return true;
        }

        Lock writeLock = myLock.writeLock();
        if(tryOnly) {
            if(!writeLock.tryLock()) {
                return false;
            }
        }
        else {
            writeLock.lock();
        }
        try {
            if (myInitialized.get()) {
                return true;
            }
            logStartGraphBuilding(mySearcher);

            Set<VirtualFile> files = mySearcher.getRootFiles();

            // Root ids are kept apart from myIds so removeNotAvailableFromRoots can always start
            // its walk from them.
            this.myRootNodes = extractIdsForFiles(files);

            ProgressManager.checkCanceled();

            // Passing true lets a long build be cancelled between files, and the catch below then
            // undoes the partial state.
            add(files, true);
            myInitialized.set(true);
            logEndGraphBuilding(this);
        }
        catch (ProcessCanceledException e) {
            // we must reset all graph state if we have interrupted
            // otherwise it may end with an inconsistent state
            this.resetGraph();
            // resetGraph takes the write lock again, which works because this thread already holds
            // it and the lock is reentrant; the flag stays false so the next call rebuilds.
            throw e;
        }
        finally {
            writeLock.unlock();
        }
        return true;
    }


    private static int[] extractIdsForFiles(@NotNull Collection<VirtualFile> files) {
        return StreamEx.of(files).mapToInt(el -> getFileId(el)).toArray();
    }

    @NotNull
    public Collection<VirtualFile> getRoots() {
        this.initialize();

        Lock lock = myLock.readLock();
        lock.lock();
        try {
            return copyAsFiles(myRootNodes);
        }
        finally {
            lock.unlock();
        }
    }


    @NotNull
    private Set<VirtualFile> copyAsFiles(@NotNull int[] elements) {
        // Builds a new set on each call, so callers get a snapshot that later graph changes do not
        // touch.
        return IntStream.of(elements).mapToObj(id -> this.getNode(id)).collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Set<VirtualFile> getNodes() {
        this.initialize();

        Lock lock = myLock.readLock();

        lock.lock();
        try {
            return copyAsFiles(myIds.keys());
        }
        finally {
            lock.unlock();
        }
    }

    public boolean isInitialized() {
        return myInitialized.get();
    }

    public boolean containsFile(@NotNull VirtualFile file) {
        return this.containsId(getFileId(file));
    }

    public boolean containsId(int fileId) {
        this.initialize();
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
     * The searcher is asked again for the file's imports; the file must already be a node, or
     * validate throws IllegalStateException.
     */
    public void recalculateEdges(@NotNull VirtualFile file) {
        logStartGraphUpdating(this, file);

        this.initialize();

        validate(file);
        Set<VirtualFile> newFiles = mySearcher.getOutFiles(file);

        recalculateEdges(file, newFiles);
        logEndGraphUpdating(this);
    }


    @Override
    @NotNull
    public Iterator<VirtualFile> getIn(@NotNull VirtualFile file) {
        this.initialize();
        return this.getValueUnderLock(file, myInEdges).iterator();
    }


    @Override
    @NotNull
    public Iterator<VirtualFile> getOut(@NotNull VirtualFile file) {
        this.initialize();
        return this.getValueUnderLock(file, myOutEdges).iterator();
    }

    @NotNull
    public final TypeScriptFileImports getFileImports() {
        return mySearcher;
    }

    /**
     * An unknown file yields an empty set through EMPTY_VALUE rather than null.
     */
    @NotNull
    private Set<VirtualFile> getValueUnderLock(@NotNull VirtualFile file,TIntObjectHashMap<TIntArrayList> mapFrom ) {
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

    /**
     * The old out-set is read under the read lock, which is released before the write lock is
     * taken, because a ReentrantReadWriteLock cannot upgrade a read hold to a write hold.
     */
    private void recalculateEdges(@NotNull VirtualFile file, @NotNull Set<VirtualFile> newOutFiles) {
        final int fileId = getFileId(file);
        // methods need to enter read lock
        Set<VirtualFile> oldOutFiles = this.getValueUnderLock(file, myOutEdges);
        // Both are sets, so equal size plus containsAll means equal contents: old {a, b} and new
        // {b, a} return here, while new {a, c} has the same size but fails containsAll and
        // triggers a rebuild.
        if(oldOutFiles.size() == newOutFiles.size() && newOutFiles.containsAll(oldOutFiles)) {
            // do nothing
            return;
        }

        Lock lock = myLock.writeLock();
        lock.lock();
        try {
            // Example: with edges R -> A -> B, if A's new out-set is empty, A's edge to B is
            // dropped here, nothing is added, and pruning then removes B because R no longer
            // reaches it.
            removeOutNodesRecursive(fileId);
            // adding recursionly all new outs
            add(file, newOutFiles);

            // remove all that are not relevant to new graph
            removeNotAvailableFromRoots();

            // roots are always included
            assert myIds.size() >= myRootNodes.length;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * The file's out-edges come from the caller's set rather than the searcher, and they go into
     * the list that was just emptied, so no edge is doubled. Targets already in the graph only
     * gain an in-edge, while new ones are expanded through the searcher.
     */
    private void add(@NotNull VirtualFile file, @NotNull Collection<VirtualFile> newOutFiles) {
        final int fileId = getFileId(file);
        myIds.put(fileId, file);
        addEdges(myOutEdges, file, newOutFiles);

        ArrayList<VirtualFile> toCheck = ContainerUtil.newArrayListWithCapacity(newOutFiles.size());
        newOutFiles.forEach(el -> {
            toCheck.add(el);
            addEdge(myInEdges, el, fileId);
        });
        // recursively adding new files
        this.add(toCheck, false);
    }

    @NotNull
    private static TIntArrayList getOrDefault(@NotNull TIntObjectHashMap<TIntArrayList> map, int value) {
        TIntArrayList list = map.get(value);
        return list == null ? EMPTY_VALUE : list;
    }

    /**
     * Drops every out-edge of fileId together with the matching entry in each target's in list;
     * the targets themselves stay and are left to pruning. A missing mirror entry means the two
     * maps disagree and raises IllegalStateException.
     */
    private void removeOutNodesRecursive(int fileId) {
        TIntArrayList oldOut = getOrDefault(myOutEdges, fileId);
        oldOut.forEach(oldDestination -> {
            TIntArrayList inForOldValue = getOrDefault(myInEdges, oldDestination);
            int index = inForOldValue.indexOf(fileId);

            if(index == -1) {
                VirtualFile node = getNode(oldDestination);
                assert node != null;
                VirtualFile fileNode = getNode(fileId);
                assert fileNode != null;
                throw new IllegalStateException("Inconsistent graph in: " + fileNode.getPath() + " out: " + node.getPath());
            }
            inForOldValue.remove(index);
            // Returning true makes the trove forEach go on to the next element.
            return true;
        });

        // The size check keeps clear off EMPTY_VALUE when fileId had no out list.
        if(oldOut.size() > 0) {
            oldOut.clear();
        }
    }

    /**
     * A reachable node cannot have an out-edge to an unreachable one, so only the in lists of an
     * unreachable node's targets need cleaning, and its own in and out lists are dropped whole.
     */
    private void removeNotAvailableFromRoots() {
        Set<VirtualFile> availableFromRoot = this.getAvailableFromRoots();

        // The reachable set is a subset of myIds, so equal sizes mean there is nothing to prune.
        if(availableFromRoot.size() == myIds.size()) {
            return;
        }

        int[] idsBefore = myIds.keys();
        // TODO: optimize, keys to files
        Set<VirtualFile> toRemove = ContainerUtil.newHashSet(copyAsFiles(idsBefore));
        // leave only non available
        toRemove.removeAll(availableFromRoot);
        toRemove.forEach(el -> {
            int elId = getFileId(el);
            getOrDefault(myOutEdges, elId).forEach(dest -> {
                TIntArrayList inForDest = getOrDefault(myInEdges, dest);
                int index = inForDest.indexOf(elId);
                if(index != -1) {
                    inForDest.remove(index);
                }
                return true;
            });
            myOutEdges.remove(elId);
            myInEdges.remove(elId);
        });
        toRemove.forEach(el -> myIds.remove(getFileId(el)));
    }

    private void validate(@NotNull VirtualFile file) throws IllegalArgumentException {
        if(!myInitialized.get()) {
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

    /**
     * Breadth-first walk from the roots: pop takes from the front and add appends at the back, and
     * a node already in result is skipped, so cycles end. It takes no lock itself, and inside
     * recalculateEdges it runs under the write lock, where initialize returns at once because the
     * flag is set.
     */
    @NotNull
    Set<VirtualFile> getAvailableFromRoots() {
        this.initialize();

        Deque<VirtualFile> toCheck = new ArrayDeque<>(copyAsFiles(myRootNodes));

        Set<VirtualFile> result = ContainerUtil.newTroveSet();
        while(!toCheck.isEmpty()) {
            VirtualFile pop = toCheck.pop();
            if(!result.add(pop)) {
                continue;
            }

            TIntArrayList out = getOrDefault(myOutEdges, getFileId(pop));
            out.forEach(el -> {
                VirtualFile node = getNode(el);
                if(node == null) {
                    throw new IllegalStateException("Graph is inconsistent. Out edges are missing");
                }

                toCheck.add(node);
                return true;
            });
        }
        return result;
    }

    /**
     * Worklist build: a file is expanded only when its id first enters myIds, and later visits to
     * a known id are skipped, which ends cycles and duplicates. In-edges are recorded for every
     * target, known or new, so both maps stay mirrored. Only initialize passes true, and it resets
     * the graph on ProcessCanceledException.
     */
    private void add(@NotNull Collection<VirtualFile> toProcess, boolean checkCanceled) {
        Deque<VirtualFile> toCheck = new ArrayDeque<>(toProcess);
        while(!toCheck.isEmpty()) {
            if(checkCanceled) {
                ProgressManager.checkCanceled();
            }
            VirtualFile file = toCheck.pop();
            int fileId = getFileId(file);

            if(myIds.contains(fileId)) {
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

    /**
     * Appends without checking for an existing equal entry.
     */
    private static void addEdge(@NotNull TIntObjectHashMap<TIntArrayList> map,
                                @NotNull VirtualFile key,
                                int valueId) {
       TIntArrayList arr = getOrInitMapFor(map, key);
       arr.add(valueId);
    }

    /**
     * Creates and stores an empty list on first use so that later appends land in the map.
     */
    @NotNull
    private static TIntArrayList getOrInitMapFor(@NotNull TIntObjectHashMap<TIntArrayList> map,
                                                 @NotNull VirtualFile key) {
        int keyId = getFileId(key);
        TIntArrayList arr = map.get(keyId);
        if(arr == null) {
            arr = new TIntArrayList();
            map.put(keyId, arr);
        }
        return arr;
    }

    private static void addEdges(@NotNull TIntObjectHashMap<TIntArrayList> map,
                                 @NotNull VirtualFile key,
                                 @NotNull Collection<VirtualFile> values) {
       TIntArrayList arr = getOrInitMapFor(map, key);
       arr.add(values.stream().mapToInt(el -> getFileId(el)).toArray());
    }

    private static void logStartGraphBuilding(TypeScriptFileImports references) {
        if(!TypeScriptConfigGraphCache.LOG.isTraceEnabled()) {
            return;
        }

        TypeScriptConfigGraphCache.LOG.debug("Start building tsconfig graph. Refs: " + references.hashCode());
    }

    /**
     * Leaves the graph unbuilt, so the next public query runs initialize again and rebuilds from
     * the searcher's roots.
     */
    public void resetGraph() {
        Lock lock = myLock.writeLock();
        lock.lock();
        try {
            myInitialized.set(false);
            myIds.clear();
            myOutEdges.clear();
            myInEdges.clear();
            myRootNodes = null;
        }
        finally{
            lock.unlock();
        }
    }

    private static void logEndGraphBuilding(@NotNull TypeScriptImportGraph graph) {
        if(!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
            return;
        }

        TypeScriptConfigGraphCache.LOG.debug("End building tsconfig graph");

        logGraphState(graph);
    }

    /**
     * getNodes runs initialize, so with debug logging on, this call builds the graph if it is not
     * built yet.
     */
    static void logStartGraphUpdating(@NotNull TypeScriptImportGraph graph, @NotNull VirtualFile file) {
        if(!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
            return;
        }

        TypeScriptConfigGraphCache.LOG.debug("Start updating tsconfig graph. Source: " + file.getName() + ". Nodes: " + graph.getNodes().size());
    }

    static void logEndGraphUpdating(@NotNull TypeScriptImportGraph graph) {
        if(!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) {
            return;
        }

        TypeScriptConfigGraphCache.LOG.debug("End updating tsconfig graph");

        logGraphState(graph);
    }

    /**
     * Runs only at trace level and performs a full reachability walk, so its cost grows with the
     * graph.
     */
    private static void logGraphState(@NotNull TypeScriptImportGraph graph) {
        if(TypeScriptConfigGraphCache.LOG.isTraceEnabled()) {
            TypeScriptConfigGraphCache.LOG.trace(
                    "Graph roots: " + graph.getRoots().size()
                            + ", nodes: " + graph.getNodes().size()
                            + ", available from roots: " + graph.getAvailableFromRoots().size()
            );
        }
    }

    /**
     * Files with a persistent id use that id; any other file falls back to the hash code of its
     * path, so the same path always gives the same id.
     */
    public static int getFileId(@NotNull final VirtualFile file) {
        if (file instanceof VirtualFileWithId) {
            return ((VirtualFileWithId) file).getId();
        }
        return file.getPath().hashCode();
    }
}
