// Stand-in for the host: runs suspending work from blocking code.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Runs the action to its end on this thread, giving its result; a cancelled action throws its cancellation. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** Runs the action to its end on this thread, giving its result (this host has no progress to cancel it by). */
fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
