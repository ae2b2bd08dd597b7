// Stand-in for the host: coroutine helpers of the application (the host here has no separate event dispatch thread).
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** Runs the action under read access and gives its result. */
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(action))

/** Runs the action under read access once indexes are ready (here they always are) and gives its result. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)

/** Where UI work runs; here on the thread that resumes the coroutine. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Unconfined
