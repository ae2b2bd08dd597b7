package com.intellij.lang.typescript.compiler

import com.intellij.util.containers.FixedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Executes requested tasks one at a time, smallest task first (equal tasks in request order).
 * Non-null results are cached, and a finished result is handed to equal tasks still waiting in the queue.
 */
internal class PrioritySuspendingTaskQueue<TaskT, ResponseT>(
  private val cs: CoroutineScope,
) where TaskT : PrioritySuspendingTaskQueue.Task<ResponseT>,
        TaskT : Comparable<TaskT> {
  private val queue = PriorityBlockingQueue<QueueElement<TaskT, ResponseT>>()
  private val flushMutex = Mutex()
  private val order = AtomicInteger()
  /**
   * Holds at most 50 cached results, shared by callers on different coroutines, so access goes
   * through the synchronized wrapper.
   */
  private val cache = Collections.synchronizedMap(FixedHashMap<TaskT, ResponseT>(50))

  suspend fun request(task: TaskT): ResponseT? {
    cache.get(task)?.let {
      return it
    }

    var calculatedResult: ResponseT? = null
    // The order number breaks ties between equal-priority tasks, so the earlier request runs
    // first.
    val queueElement = QueueElement<TaskT, ResponseT>(order.getAndIncrement(), task)
    try {
      queue.add(queueElement)

      // Wait for other tasks to finish - some of them may calculate the same task
      cs.launch {
        flushQueue()
      }
      queueElement.waitForAllowExecution()
      queueElement.resultFromOtherTask?.let { return it }


      calculatedResult = task.execute()
      calculatedResult?.let {
        cache.put(task, it)
      }
      return calculatedResult
    }
    finally {
      // Runs even if execute throws or the result came from another task, so a flush loop waiting
      // on this element is never stuck.
      queueElement.executionFinished(calculatedResult)
    }
  }

  private suspend fun flushQueue() {
    flushMutex.withLock {
      // Tasks are released one by one; each next one is released only after the previous one has finished
      var lastHandledTaskElement: QueueElement<TaskT, ResponseT>? = null
      while (true) {
        // A null result is neither cached nor shared, so equal queued tasks still run themselves.
        val calculatedResult = lastHandledTaskElement?.calculatedResult
        if (calculatedResult != null) {
          val iterator = queue.iterator()
          while (iterator.hasNext()) {
            val queueElement = iterator.next()
            if (queueElement.task == lastHandledTaskElement?.task) {
              // An equal task is still queued: release it right away with the result that was just calculated
              queueElement.resultFromOtherTask = calculatedResult
              queueElement.allowExecution()
              iterator.remove()
            }
          }
        }
        if (queue.isEmpty()) {
          break
        }
        lastHandledTaskElement = queue.poll()
        lastHandledTaskElement.allowExecution()
        lastHandledTaskElement.waitForExecutionFinished()
      }
    }
  }

  interface Task<out ResponseT> {
    suspend fun execute(): ResponseT?
  }

  private class QueueElement<TaskT, ResponseT>(
    val order: Int,
    val task: TaskT,
  ) : Comparable<QueueElement<TaskT, ResponseT>> where TaskT : Task<ResponseT>, TaskT : Comparable<TaskT> {
    /**
     * Both mutexes start locked and serve as one-shot signals: unlock releases the single waiter
     * that lock suspends.
     */
    private val allowExecutionMutex = Mutex(true)
    private val executionFinishedMutex = Mutex(true)
    var calculatedResult: ResponseT? = null
    var resultFromOtherTask: ResponseT? = null

    override fun compareTo(other: QueueElement<TaskT, ResponseT>): Int {
      val taskCompareTo = task.compareTo(other.task)
      if (taskCompareTo != 0) {
        return taskCompareTo
      }
      // We want first requested tasks to execute first
      return order.compareTo(other.order)
    }

    fun allowExecution() {
      allowExecutionMutex.unlock()
    }

    suspend fun waitForAllowExecution() {
      allowExecutionMutex.lock()
    }

    fun executionFinished(calculatedResult: ResponseT?) {
      this.calculatedResult = calculatedResult
      executionFinishedMutex.unlock()
    }

    suspend fun waitForExecutionFinished() {
      executionFinishedMutex.lock()
    }
  }
}
