/*
 * Builds and maintains a directed graph of file imports. It starts from the root files that the
 * searcher reports for rootFile and follows each file's imported files until no new file turns up.
 * Nodes are stored by integer file id in ids, outEdges and inEdges hold id lists for both
 * directions, and rootNodes holds the root ids. Lookups such as roots, getNodes, getIn and getOut
 * call initialize first, which builds the graph once under the write lock using a pool of
 * coroutine workers, and then copy results under the read lock. recalculateEdges later replaces
 * one file's imports in place, and a cancellation or inconsistency during that update clears the
 * graph so the next lookup rebuilds it.
 */
package com.intellij.lang.javascript.config.graph

import com.intellij.lang.javascript.config.JSFileImports
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.util.application
import com.intellij.util.graph.Graph

import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntCollection
import it.unimi.dsi.fastutil.ints.IntList
import it.unimi.dsi.fastutil.ints.IntLists

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Deque
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.annotations.ApiStatus

/**
 * Graph of import relations between files: every node is a file, every edge is an import relation.
 * The graph is built by [JSFileImports], starting from the root files of the root file.
 */
open class JSImportGraph @Deprecated("Use JSConfigGraphCache.create instead of direct instantiation") constructor(
  val searcher: JSFileImports, val rootFile: VirtualFile,
) : Graph<VirtualFile> {
  /**
   * Duration of the last graph build in milliseconds
   */
  @ApiStatus.Internal
  var lastBuildTime: AtomicLong = AtomicLong()

  /**
   * Read once at construction from the project's JSConfigGraphCache service; when true, doAddAsync
   * waits 10 ms after resolving each file's imports.
   */
  var isSlow: Boolean = JSConfigGraphCache.getService(searcher.getProject()).slowdownGraphBuilding

  /**
   * Number of initialize(Boolean) calls in progress: incremented on entry and decremented in
   * finally, so the value seen on entry counts this call plus any concurrent ones.
   */
  private val initializeCounter = AtomicLong()

  /**
   * Ids of the root files in the order getRootFiles returned them; replaced as a whole on build
   * and reset, never edited in place.
   */
  private var rootNodes = IntArray(0)

  /**
   * file id -> ids of the files it imports
   */
  internal val outEdges: Int2ObjectMap<IntList> = Int2ObjectOpenHashMap<IntList>()

  /**
   * file id -> ids of the files importing it
   */
  internal val inEdges: Int2ObjectMap<IntList> = Int2ObjectOpenHashMap<IntList>()

  /**
   * node id -> file
   */
  internal val ids: Int2ObjectMap<VirtualFile> = Int2ObjectOpenHashMap<VirtualFile>()

  /**
   * true iff the graph has been built, i.e. graph contains edges and nodes
   */
  protected val initialized: AtomicBoolean = AtomicBoolean(false)

  /**
   * guards access to the graph structure
   */
  private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

  /**
   * serializes asynchronous graph building
   */
  internal val graphMutex: Mutex = Mutex()

  /**
   * Reads ids without calling initialize, so it is 0 before the first build or after a reset.
   */
  val nodeCount: Int
    get() = ids.size

  val rootCount: Int
    get() = rootNodes.size

  open val workingPoolSize: Int
    get() = 0

  /**
   * Does nothing in this class; like workingPoolSize (0 here) and isRebuildOnChange (false here)
   * it is open for subclasses.
   */
  open suspend fun rebuildEdges(file: VirtualFile) {
  }

  open fun isRebuildOnChange(file: VirtualFile): Boolean {
    return false
  }

  open fun initialize(): JSImportGraph {
    initialize(false)
    return this
  }

  /**
   * @return true if already initialized
   */
  open fun initialize(@Suppress("SameParameterValue") tryOnly: Boolean): Boolean {
    // In unit-test mode with checkInitializeCount set, a value of 2 or more means another
    // initialization is running at the same time, which is logged as an error.
    val counterValue = initializeCounter.incrementAndGet()

    try {
      // Fast path without locking; a stale false is checked again inside runUnderWriteLock once
      // the lock is held.
      if (initialized.get()) {
        return true
      }

      val writeLock = lock.writeLock()
      if (tryOnly) {
        // Non-blocking attempt: returns false at once if any other thread holds the lock; on
        // success the lock is handed to runUnderWriteLock, which releases it.
        if (!writeLock.tryLock()) {
          return false
        }
        return runUnderWriteLock(writeLock)
      }
      if (application.isUnitTestMode && checkInitializeCount && counterValue >= 2) {
        JSConfigGraphCache.LOG.error("Too many graph initializations: " + counterValue)
      }
      // Waits for the write lock while checking for cancellation, so a canceled progress ends the
      // wait with ProcessCanceledException.
      ProgressIndicatorUtils.awaitWithCheckCanceled(writeLock)
      return runUnderWriteLock(writeLock)
    }
    finally {
      initializeCounter.decrementAndGet()
    }
  }

  /**
   * Precondition: the caller has already acquired writeLock, and this method always unlocks it in
   * finally. Returns true when another thread finished the build while this one waited, and false
   * after building here. The searcher's caching stays on only for the duration of the build.
   */
  private fun runUnderWriteLock(writeLock: ReentrantReadWriteLock.WriteLock): Boolean {
    searcher.startCaching()
    try {
      if (initialized.get()) {
        return true
      }
      logStartGraphBuilding(this)
      val rootFiles = searcher.getRootFiles(this.rootFile)
      rootNodes = extractIdsForFiles(rootFiles)
      ProgressManager.checkCanceled()
      add(rootFiles)
      // Set only after the traversal completes; a cancellation before this point clears the
      // partial graph in the catch below and leaves initialized false, so a later call builds
      // again.
      initialized.set(true)
      logEndGraphBuilding(this)
      return false
    }
    catch (e: ProcessCanceledException) {
      resetGraph()
      throw e
    }
    finally {
      writeLock.unlock()
      searcher.stopCaching()
    }
  }

  private fun add(toProcess: Collection<VirtualFile>) {
    if (!lock.writeLock().isHeldByCurrentThread) {
      throw IllegalStateException("The method should be called under write lock")
    }
    // The branches differ only in how they block on the suspending traversal: in tests with a
    // two-minute timeout, on the EDT with cancellation driven by the progress indicator, and
    // elsewhere through runBlockingCancellable. graphMutex keeps two traversals from running at
    // once in every branch.
    if (application.isUnitTestMode) {
      runBlockingMaybeCancellable {
        withTimeout(2.minutes) {
          graphMutex.withLock {
            doAddAsync(toProcess)
          }
        }
      }
    }
    else if (application.isDispatchThread) {
      val progressIndicator = ProgressManager.getInstance().progressIndicator
      if (progressIndicator != null) {
        runBlocking {
          // stops the building when the progress gets canceled
          val job = launch(Dispatchers.IO.limitedParallelism(1)) {
            while (true) {
              if (progressIndicator.isCanceled) {
                this@runBlocking.cancel()
                break
              }
              delay(10)
            }
          }
          graphMutex.withLock {
            doAddAsync(toProcess)
          }
          // Stops the polling watcher; runBlocking waits for all its children, so without this it
          // would never return.
          job.cancel()
        }
      }
      else {
        if (!application.isUnitTestMode) {
          JSConfigGraphCache.LOG.error("Graph building must not be done on EDT without progress indicator")
        }
        runBlocking {
          graphMutex.withLock {
            doAddAsync(toProcess)
          }
        }
      }
    }
    else {
      runBlockingCancellable {
        graphMutex.withLock {
          doAddAsync(toProcess)
        }
      }
    }
  }

  /**
   * Traverses imports from toProcess with threadsLimit worker coroutines sharing one queue. Each
   * worker pops a file and claims its id in ids; a file already there is skipped, which ends
   * cycles and shared imports. The worker then asks the searcher for the file's imports, records
   * outEdges and inEdges, and pushes those files. Separate mutexes guard the queue, ids and the
   * edge maps, so import lookups run in parallel.
   */
  internal suspend fun doAddAsync(toProcess: Collection<VirtualFile>) {
    val toCheck: Deque<VirtualFile> = ArrayDeque<VirtualFile>(toProcess)
    val toCheckMutex = Mutex()
    val idsMutex = Mutex()
    val edgesMutex = Mutex()
    val doneCount = AtomicInteger(0)

    var start: Long = 0
    try {
      start = System.currentTimeMillis()
      coroutineScope {
        // Termination example with threadsLimit = 2: worker A pops the last queued file while B
        // finds the queue empty and sets doneCount to 1. B keeps yielding because A is still busy.
        // If A pushes two imports, B sees work, drops doneCount to 0 and resumes. When both later
        // find the queue empty, doneCount reaches 2 and both return.
        repeat(threadsLimit) {
          launch {
            while (true) {
              ensureActive()
              val file = toCheckMutex.withLock {
                if (toCheck.isEmpty()) {
                  null
                } else {
                  toCheck.pop()
                }
              }
              if (file != null) {
                val fileId = getFileId(file)
                // The check and the insert happen under one lock, so exactly one worker processes
                // each file id even if several popped the same file.
                val alreadyAdded: Boolean = idsMutex.withLock {
                  if (ids.containsKey(fileId)) {
                    return@withLock true
                  }
                  ids.put(fileId, file)
                  return@withLock false
                }
                if (alreadyAdded) {
                  continue
                }
                // Reuses the caller's read access when it is already held; otherwise the lookup
                // runs in a smart-mode read action, which suspends until indexing allows it.
                val files = if (application.isReadAccessAllowed) {
                  searcher.getOutFiles(file)
                }
                else {
                  smartReadAction(searcher.project) { searcher.getOutFiles(file) }
                }

                if (isSlow) {
                  delay(10)
                }
                edgesMutex.withLock {
                  // The list is created before the loop, so a visited file with no imports still
                  // has an empty outEdges entry.
                  val arr = getOrInitMapFor(outEdges, file)
                  for (importedFile in files) {
                    arr.add(getFileId(importedFile))
                    addEdge(inEdges, importedFile, fileId)
                  }
                }
                // Files are pushed after their edges are recorded and while this worker still
                // counts as busy, so idle workers cannot all see an empty queue and finish before
                // these files are queued.
                toCheckMutex.withLock {
                  toCheck.addAll(files)
                }
              }
              else {
                // this worker is idle: finish when all workers are idle, otherwise wait for new work
                doneCount.incrementAndGet()
                while (true) {
                  if (doneCount.get() >= threadsLimit) {
                    return@launch
                  }
                  yield()
                  val hasWork = toCheckMutex.withLock {
                    !toCheck.isEmpty()
                  }
                  if (hasWork) {
                    doneCount.decrementAndGet()
                    break
                  }
                }
              }
            }
          }
        }
      }
    }
    finally {
      // lastBuildTime is updated even when the traversal was canceled or threw, as long as the
      // start time was taken.
      if (start != 0L) {
        lastBuildTime.set(System.currentTimeMillis() - start)
      }
    }
  }

  open val roots: Collection<VirtualFile>
    get() {
      // must be built
    initialize()
    // Returns a new set; root ids with no node in ids are left out.
    return lock.readLock().withLock { copyAsFiles(this.rootNodes) }
  }

  /**
   * Warning! The method traverses the graph nodes
   * @return files reachable from the roots
   */
  val availableFromRoots: MutableSet<VirtualFile>
    get() {
    // graph must be built
    initialize()
    // Breadth-first walk from the roots over outEdges that collects each file once; an out edge to
    // an id with no node throws IllegalStateException. It also runs inside recalculateEdges while
    // that thread holds the write lock, which ReentrantReadWriteLock allows it to combine with the
    // read lock.
    return lock.readLock().withLock {
    val toCheck = ArrayDeque<VirtualFile>(copyAsFiles(this.rootNodes))
    val result: MutableSet<VirtualFile> = HashSet<VirtualFile>()
    while (!toCheck.isEmpty()) {
      val pop = toCheck.pop()
      if (result.add(pop)) {
        val out = getOrDefault(this.outEdges, getFileId(pop))
        val iterator = out.iterator()
        while (iterator.hasNext()) {
          val el = iterator.nextInt()
          toCheck.add(getNode(el) ?: throw IllegalStateException("Graph is inconsistent. Out edges are missing"))
        }
      }
    }
    result
    }
  }

  override fun getNodes(): MutableSet<VirtualFile> {
    // graph must be built
    initialize()
    // Returns a copy, so callers can change it without touching the graph.
    return lock.readLock().withLock { copyAsFiles(this.ids.keys) }
  }

  /**
   * Unchanged imports (same size, and the new set contains every old file) return early without
   * taking the write lock. Otherwise the old out edges are dropped, the new ones are added, newly
   * reached files are traversed, and unreachable nodes are pruned. Example: root R imports A and A
   * imports B. If A now imports C, the edge A→B goes, C is traversed and added, and B is removed
   * with its edges.
   */
  private fun recalculateEdges(file: VirtualFile, newOutFiles: Set<VirtualFile>) {
    val fileId: Int = getFileId(file)
    val oldOutFiles: MutableSet<VirtualFile> = this.getValueUnderLock(file, this.outEdges)

    if (oldOutFiles.size == newOutFiles.size && newOutFiles.containsAll(oldOutFiles)) {
      return
    }

    val lock = this.lock.writeLock()

    lock.lock()
    try {
      this.removeOutNodesRecursive(fileId)

      this.add(file, newOutFiles)

      this.removeNotAvailableFromRoots()
      assert(this.ids.size >= this.rootNodes.size)
    }
    finally {
      lock.unlock()
    }
  }


  /**
   * validate throws IllegalStateException when the graph is not built or lacks the file; the catch
   * below resets the graph and logs the error instead of propagating it.
   */
  fun recalculateEdges(file: VirtualFile) {
    var resetOnCancel = false
    try {
      logStartGraphUpdating(this, file)
      validate(file)
      val newFiles: Set<VirtualFile> = this.searcher.getOutFiles(file).toSet()
      // A cancellation while fetching imports leaves the graph untouched and is only rethrown.
      // From here on the graph may be half updated, so a cancellation clears it and the next
      // lookup rebuilds it.
      resetOnCancel = true
      this.recalculateEdges(file, newFiles)
      logEndGraphUpdating(this)
    }
    catch (e: ProcessCanceledException) {
      if (resetOnCancel) {
        this.resetGraph()
      }
      throw e
    }
    catch (e: IllegalStateException) {
      this.resetGraph()
      JSConfigGraphCache.LOG.error(e)
    }
  }

  private fun validate(file: VirtualFile) {
    if (!this.initialized.get()) {
      throw IllegalStateException("The graph is not initialized")
    }
    if (!this.ids.containsKey(getFileId(file))) {
      throw IllegalStateException("No such node present in the graph")
    }
  }

  /**
   * Removes only this file's own outgoing edges. For each target id, one occurrence of fileId is
   * removed from the target's inEdges list, so each out entry removes exactly one in entry. If a
   * target's in list lacks fileId, the two maps disagree and IllegalStateException is thrown. The
   * out list is then emptied but stays in outEdges.
   */
  private fun removeOutNodesRecursive(fileId: Int) {
    val oldOut: IntList = getOrDefault(this.outEdges, fileId)
    val iterator = oldOut.iterator()
    while (iterator.hasNext()) {
      val oldDestination = iterator.nextInt()
      val inForOldValue: IntList = getOrDefault(this.inEdges, oldDestination)
      val index = inForOldValue.indexOf(fileId)

      if (index == -1) {
        val node = getNode(oldDestination)
        assert(node != null)
        val fileNode = getNode(fileId)
        assert(fileNode != null)
        throw IllegalStateException("Inconsistent graph in: " + fileNode!!.path + " out: " + node!!.path)
      }
      inForOldValue.removeInt(index)
    }
    // The guard leaves the shared empty default list from getOrDefault untouched.
    if (!oldOut.isEmpty()) {
      oldOut.clear()
    }
  }

  /**
   * Equal sizes mean nothing is unreachable, because the walk only returns files that are in ids.
   */
  private fun removeNotAvailableFromRoots() {
    val availableFromRoot: MutableSet<VirtualFile> = this.availableFromRoots
    if (availableFromRoot.size == this.ids.size) {
      return
    }
    val toRemove: MutableSet<VirtualFile> = HashSet<VirtualFile>(copyAsFiles(this.ids.keys))
    toRemove.removeAll(availableFromRoot)

    // Any node importing a pruned node is itself unreachable and is pruned too, so no surviving
    // out list still names a removed id. Edges are removed first, and nodes are dropped from ids
    // in the second loop.
    for (el in toRemove) {
      val elId = getFileId(el)
      val prunedOut = getOrDefault(this.outEdges, elId)
      val prunedIterator = prunedOut.iterator()
      while (prunedIterator.hasNext()) {
        this.inEdges.get(prunedIterator.nextInt())?.rem(elId)
      }
      this.outEdges.remove(elId)
      this.inEdges.remove(elId)
    }
    for (el in toRemove) {
      this.ids.remove(getFileId(el))
    }
  }

  private fun getNode(id: Int): VirtualFile? {
    return this.ids.get(id)
  }

  /**
   * Re-puts the file as a node, records its new out and in edges, then traverses the imported
   * files. doAddAsync skips files already in ids, so only files new to the graph are explored and
   * get edges. The traversal runs in a non-cancelable section so that a cancellation cannot stop
   * it halfway; add(Collection) checks that the write lock taken by recalculateEdges is held.
   */
  private fun add(file: VirtualFile, newOutFiles: Set<VirtualFile>) {
    val fileId = getFileId(file)
    this.ids.put(fileId, file)
    addEdges(this.outEdges, file, newOutFiles)
    val toCheck = ArrayList<VirtualFile>()

    for (outFile in newOutFiles) {
      toCheck.add(outFile)
      addEdge(this.inEdges, outFile, fileId)
    }

    ProgressManager.getInstance().executeNonCancelableSection(Runnable { this.add(toCheck) })
  }

  val isInitialized: Boolean
    get() = initialized.get()

  fun containsFile(file: VirtualFile): Boolean {
    return containsId(getFileId(file))
  }

  /**
   * Builds the graph first if needed; the non-local return leaves withLock, which still releases
   * the read lock.
   */
  open fun containsId(fileId: Int): Boolean {
    initialize()
    return lock.readLock().withLock { return ids.containsKey(fileId) }
  }

  /**
   * Both directions return an iterator over a fresh set; an unknown node gives an empty iterator,
   * and ids with no node are skipped.
   */
  override fun getIn(node: VirtualFile): MutableIterator<VirtualFile> {
    initialize()
    return this.getValueUnderLock(node, this.inEdges).iterator()
  }

  override fun getOut(node: VirtualFile): MutableIterator<VirtualFile> {
    initialize()
    return this.getValueUnderLock(node, this.outEdges).iterator()
  }

  private fun getValueUnderLock(file: VirtualFile, mapFrom: Int2ObjectMap<IntList>): MutableSet<VirtualFile> {
    return lock.readLock().withLock { copyAsFiles(getOrDefault(mapFrom, getFileId(file))) }
  }

  /**
   * Sets initialized false so the next initialize rebuilds from the roots. The lock is reentrant,
   * so this also works when the caller already holds the write lock, as in runUnderWriteLock.
   */
  private fun resetGraph() {
    lock.writeLock().withLock {
      initialized.set(false)
      ids.clear()
      outEdges.clear()
      inEdges.clear()
      rootNodes = IntArray(0)
    }
  }

  /**
   * Maps ids to files in a new set; ids with no node in ids are skipped, so the result can be
   * smaller than the input.
   */
  private fun copyAsFiles(elements: IntCollection): MutableSet<VirtualFile> {
    val result: MutableSet<VirtualFile> = HashSet<VirtualFile>(elements.size)
    val iterator = elements.iterator()
    while (iterator.hasNext()) {
      val id = iterator.nextInt()
      val file = this.ids.get(id)
      if (file != null) {
        result.add(file)
      }
    }
    return result
  }

  private fun copyAsFiles(elements: IntArray): MutableSet<VirtualFile> {
    val result: MutableSet<VirtualFile> = HashSet<VirtualFile>(elements.size)
    for (el in elements) {
      val element = this.ids.get(el)
      if (element != null) {
        result.add(element)
      }
    }
    return result
  }

  companion object {
    private fun extractIdsForFiles(files: Collection<VirtualFile>): IntArray {
      val result = IntArray(files.size)
      var i = 0
      for (file in files) {
        result[i++] = getFileId(file)
      }
      return result
    }

    @JvmStatic
    fun getFileId(file: VirtualFile): Int {
      // Uses the VFS id when the file has one, and otherwise the hash code of its path string.
      return if (file is VirtualFileWithId) (file as VirtualFileWithId).id else file.path.hashCode()
    }

    internal fun addEdge(map: Int2ObjectMap<IntList>, key: VirtualFile, valueId: Int) {
      getOrInitMapFor(map, key).add(valueId)
    }

    private fun addEdges(map: Int2ObjectMap<IntList>, key: VirtualFile, values: Set<VirtualFile>) {
      val arr = getOrInitMapFor(map, key)
      for (value in values) {
        arr.add(getFileId(value))
      }
    }

    internal fun getOrInitMapFor(map: Int2ObjectMap<IntList>, key: VirtualFile): IntList {
      val keyId = getFileId(key)
      // Creates an empty IntArrayList the first time a key is seen and returns the stored list, so
      // callers append to the map's own list.
      return map.computeIfAbsent(keyId, { k: Int? -> IntArrayList() })
    }

    private fun getOrDefault(map: Int2ObjectMap<IntList>, value: Int): IntList {
      // Absent keys give the shared immutable empty list, so callers must not write to the result
      // without checking.
      return map.get(value) ?: return IntLists.EMPTY_LIST
    }

    private fun logStartGraphBuilding(graph: JSImportGraph) {
      // The logging helpers build their messages only when trace logging is enabled.
      if (!JSConfigGraphCache.LOG.isTraceEnabled) {
        return
      }
      JSConfigGraphCache.LOG.trace("Start building tsconfig graph. Hash: " + graph.hashCode() + ", file_imports_hash: " +
                                   graph.searcher.hashCode() + ",thread:" + Thread.currentThread().name)
    }

    private fun logEndGraphBuilding(graph: JSImportGraph) {
      if (!JSConfigGraphCache.LOG.isTraceEnabled) {
        return
      }
      JSConfigGraphCache.LOG.trace("End building tsconfig graph. TypeScriptFileImports.hash:" + graph.searcher.hashCode() +
                                   ", thread: " + Thread.currentThread().name)
      logGraphState(graph)
    }

    private fun logStartGraphUpdating(graph: JSImportGraph, file: VirtualFile) {
      if (!JSConfigGraphCache.LOG.isTraceEnabled) {
        return
      }
      JSConfigGraphCache.LOG.trace("Start updating tsconfig graph. Source: " + file.getName() + ". Nodes: " + graph.nodeCount
                                   + ", thread: " + Thread.currentThread().name)
    }

    private fun logEndGraphUpdating(graph: JSImportGraph) {
      if (!JSConfigGraphCache.LOG.isTraceEnabled) {
        return
      }
      JSConfigGraphCache.LOG.trace("End updating tsconfig graph. Thread: " + Thread.currentThread().name)
      logGraphState(graph)
    }

    private fun logGraphState(graph: JSImportGraph) {
      // Reads availableFromRoots, which walks the whole graph; it is reached only from the
      // trace-guarded helpers above.
      JSConfigGraphCache.LOG.trace("Graph (has:" + graph.hashCode() + ") roots: " + graph.rootCount + ", nodes: " + graph.nodeCount +
                                   ", available from roots: " + graph.availableFromRoots.size)
    }
  }
}
