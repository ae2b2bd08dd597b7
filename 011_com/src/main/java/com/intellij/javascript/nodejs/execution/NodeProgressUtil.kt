/*
 * Runs a computation that may throw ExecutionException under a background progress indicator
 * titled with the given text and returns its result, while the file annotations expose it to Java
 * as a static method of NodeProgressUtil.
 */
@file:JvmName("NodeProgressUtil")
@file:JvmMultifileClass

package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.ThrowableComputable

@Throws(ExecutionException::class, ProcessCanceledException::class)
fun <T> runExecutionUnderProgress(project: Project,
                                        @NlsContexts.ProgressTitle progressTitle: String,
                                        computable: ThrowableComputable<T, ExecutionException?>): T {
  // The last argument makes the indicator cancellable, and the empty string is passed as the
  // background stop tooltip.
  val progressIndicator = BackgroundableProcessIndicator(project, progressTitle, null, "", true)
  // Kotlin does not check exceptions, so an ExecutionException from compute passes through the
  // Computable wrapper to the caller unchanged.
  return ProgressManager.getInstance().runProcess(Computable { computable.compute() }, progressIndicator)
}
