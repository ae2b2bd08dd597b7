// Stand-in for the host: the coroutine context installed on the current thread.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val threadContext: ThreadLocal<CoroutineContext?> = ThreadLocal()

fun currentThreadContext(): CoroutineContext = threadContext.get() ?: EmptyCoroutineContext

/** Runs the action with the context installed on this thread, then puts the previous one back. */
fun <T> installThreadContext(coroutineContext: CoroutineContext, replace: Boolean, action: () -> T): T {
  val previous = threadContext.get()
  threadContext.set(coroutineContext)
  try {
    return action()
  }
  finally {
    threadContext.set(previous)
  }
}
