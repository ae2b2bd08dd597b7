/*
 * Starts a Node process away from the calling thread and delivers the execution result through a
 * promise. execute hands the work to the application executor pool, while executeUnderProgress
 * runs it as a backgroundable task whose progress title names the run profile. Both paths go
 * through runInBackground, which calls startProcess on the background thread and then builds the
 * ExecutionResult on the event dispatch thread. An exception from startProcess rejects the promise
 * instead of propagating.
 */
package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.debug.NodeDebuggableRunProfileState
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

interface NodeBaseRunProfileState : NodeDebuggableRunProfileState {
  @Throws(ExecutionException::class)
  fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler
  fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult
  /**
   * The promise is returned before the process starts, so callers must wait on it rather than on
   * this call.
   */
  override fun execute(configurator: CommandLineDebugConfigurator?): Promise<ExecutionResult> {
    var promise = AsyncPromise<ExecutionResult>()
    AppExecutorUtil.getAppExecutorService().execute { runInBackground(this, configurator, promise) }
    return promise
  }

  companion object {
    fun NodeBaseRunProfileState.executeUnderProgress(project: Project, runProfile: RunProfile,
                                                     configurator: CommandLineDebugConfigurator?): Promise<ExecutionResult> {
      val promise = AsyncPromise<ExecutionResult>()
      val title = JavaScriptBundle.message("node.execution.starting.process.progress.title", runProfile.name)
      ProgressManager.getInstance().run(
        object : Task.Backgroundable(project, title) {
          override fun run(indicator: ProgressIndicator) {
            // The receiver of the extension function is passed explicitly because this inside the
            // task object refers to the task.
            runInBackground(this@executeUnderProgress, configurator, promise)
          }
        }
      )
      return promise
    }

    private fun runInBackground(
      state: NodeBaseRunProfileState,
      configurator: CommandLineDebugConfigurator?,
      promise: AsyncPromise<ExecutionResult>
    ) {
      try {
        val processHandler = state.startProcess(configurator)
        // createExecutionResult runs through invokeLater only after startProcess has returned a
        // handler.
        ApplicationManager.getApplication().invokeLater { promise.setResult(state.createExecutionResult(processHandler)) }
      }
      catch (e: Exception) {
        promise.setError(e)
      }
    }
  }
}
