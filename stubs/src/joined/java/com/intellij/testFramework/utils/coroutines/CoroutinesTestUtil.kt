// Stand-in for the host: the test framework's wait for the coroutines a scope has started.
@file:JvmName("CoroutinesTestUtilKt")

package com.intellij.testFramework.utils.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

/** Blocks until the scope's job has no running children (the job itself is not awaited). */
fun waitCoroutinesBlocking(cs: CoroutineScope) {
  runBlocking {
    val job = cs.coroutineContext.job
    while (true) {
      val children = job.children.toList()
      if (children.isEmpty()) break
      children.joinAll()
    }
  }
}

/** The same wait, called on the scope. */
@JvmName("waitCoroutinesBlockingOn")
fun CoroutineScope.waitCoroutinesBlocking() = waitCoroutinesBlocking(this)
