package com.intellij.lang.typescript.compiler

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.Collections

private val executed: MutableList<String> = Collections.synchronizedList(mutableListOf())
private val gate = CompletableDeferred<Unit>()

/** A task equal to another of the same name; the lower priority number runs first; names starting with "none" answer null. */
private data class Job(val name: String, val priority: Int) : PrioritySuspendingTaskQueue.Task<String>, Comparable<Job> {
  override suspend fun execute(): String? {
    executed.add(name)
    if (name == "first") gate.await()
    return if (name.startsWith("none")) null else name.uppercase()
  }

  override fun compareTo(other: Job): Int = priority.compareTo(other.priority)
}

/** The service's request queue: one task at a time, smallest first, a result shared with equal waiting tasks and cached. */
class PrioritySuspendingTaskQueueTest {
  @Test
  fun tasksRunByPriorityAndEqualTasksShareOneResult() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val queue = PrioritySuspendingTaskQueue<Job, String>(scope)
    try {
      withTimeout(10_000) {
        val first = async(Dispatchers.Default) { queue.request(Job("first", 5)) }
        while (executed.isEmpty()) delay(10)
        // queued while "first" runs: they wait and then run smallest first
        val late = async(Dispatchers.Default) { queue.request(Job("late", 3)) }
        delay(100)
        val early = async(Dispatchers.Default) { queue.request(Job("early", 1)) }
        delay(100)
        val earlyAgain = async(Dispatchers.Default) { queue.request(Job("early", 1)) }
        delay(100)
        gate.complete(Unit)

        assertEquals("FIRST", first.await())
        assertEquals("EARLY", early.await())
        assertEquals("EARLY", earlyAgain.await())
        assertEquals("LATE", late.await())
        assertEquals(listOf("first", "early", "late"), executed.toList())

        // a non-null result is cached; a null one is asked for again
        assertEquals("LATE", queue.request(Job("late", 3)))
        assertNull(queue.request(Job("none", 2)))
        assertNull(queue.request(Job("none", 2)))
        assertEquals(listOf("first", "early", "late", "none", "none"), executed.toList())
      }
    }
    finally {
      scope.cancel()
    }
  }
}
