/*
 * Blocks until the scope's job has no child coroutines. Each pass pumps pending UI events and
 * yields, so the children can progress.
 */
@file:JvmName("JSCoroutinesTestUtilKt")

package com.intellij.javascript.debugger.com.intellij.lang.javascript

import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.yield

fun waitCoroutinesBlocking(cs: CoroutineScope) = runBlockingMaybeCancellable {
  val job = cs.coroutineContext.job
  while (true) {
    UIUtil.dispatchAllInvocationEvents()
    yield() // let coroutines run a bit
    // A scope with no children exits after the first pass.
    if (job.children.toList().isEmpty()) break
    UIUtil.dispatchAllInvocationEvents()
    yield()
  }
}
