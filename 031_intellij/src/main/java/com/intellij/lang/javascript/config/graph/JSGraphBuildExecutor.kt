package com.intellij.lang.javascript.config.graph

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** How many workers build one graph side by side. */
internal val threadsLimit: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)

/** Whether tests report a graph initialization that starts while another one of the same graph runs. */
internal var checkInitializeCount: Boolean = true

/**
 * Runs the asynchronous graph work of the project in the background: the first build of a graph and the rebuilds of the
 * edges of a changed file. [reset] cancels all of it.
 */
@Service(Service.Level.PROJECT)
internal class JSGraphBuildExecutor(private val project: Project, private val cs: CoroutineScope) {
  @Volatile
  private var jobs: CompletableJob = SupervisorJob(cs.coroutineContext[Job])

  private val initializing = ConcurrentHashMap<JSImportGraph, Job>()

  /** Starts the graph's build unless the graph is built or its build runs already. */
  fun ensureGraphInitialized(graph: JSImportGraph, initGraph: suspend () -> Unit) {
    if (graph.isInitialized) return
    val job = cs.launch(jobs, start = CoroutineStart.LAZY) { initGraph() }
    if (initializing.putIfAbsent(graph, job) == null) {
      job.invokeOnCompletion { initializing.remove(graph, job) }
      job.start()
    }
    else {
      job.cancel()
    }
  }

  /** Rebuilds the edges of the changed file in the graph, then tells the graph cache's tracker. */
  fun scheduleGraphRebuild(graph: JSImportGraph, file: VirtualFile) {
    cs.launch(jobs) {
      graph.rebuildEdges(file)
      JSConfigGraphCache.getService(project).graphModificationTracker.incModificationCount()
    }
  }

  /** Cancels every build and rebuild started so far. */
  fun reset() {
    val old = jobs
    jobs = SupervisorJob(cs.coroutineContext[Job])
    initializing.clear()
    old.cancel()
  }

  companion object {
    fun getService(project: Project): JSGraphBuildExecutor = project.service()
  }
}
