/*
 * Lets a terminal shell command be run through a Run Anything provider under the debug executor.
 * Both matches and execute look up the provider extension by its class and build the same data
 * context. They then ask the provider for a value that matches the command. Only execute goes on
 * to run that value, and it returns false when no provider or match is found. Subclasses choose
 * only the provider class and its value type T.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.ide.actions.runAnything.RunAnythingAction
import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.terminal.TerminalShellCommandHandler

internal abstract class DebugAnythingTerminalBridge<T : Any>(
  private val providerClass: Class<out RunAnythingProvider<T>>,
) : TerminalShellCommandHandler {
  override fun matches(project: Project, workingDirectory: String?, localSession: Boolean, command: String): Boolean {
    val provider = RunAnythingProvider.EP_NAME.findExtension(providerClass) ?: return false
    return provider.findMatchingValue(createDataContext(project, localSession, workingDirectory), command) != null
  }

  override fun execute(project: Project, workingDirectory: String?, localSession: Boolean, command: String): Boolean {
    val provider = RunAnythingProvider.EP_NAME.findExtension(providerClass) ?: return false
    val dataContext = createDataContext(project, localSession, workingDirectory)
    // A command the provider does not recognise yields false, so the terminal treats it as
    // unhandled.
    val runInfo = provider.findMatchingValue(dataContext, command) ?: return false
    provider.execute(dataContext, runInfo)
    return true
  }

  private companion object {
    fun createDataContext(project: Project, localSession: Boolean, workingDirectory: String?): DataContext {
      val data = hashMapOf<String, Any?>()
      data[CommonDataKeys.PROJECT.name] = project
      // Only a local session with a known directory gets a file key; if the path cannot be
      // resolved, null is stored under that key.
      if (localSession && workingDirectory != null) {
        data[CommonDataKeys.VIRTUAL_FILE.name] = LocalFileSystem.getInstance().findFileByPath(workingDirectory)
      }
      // Setting the executor key makes the provider launch the matched command under the debugger
      // rather than the default run executor.
      data[RunAnythingAction.EXECUTOR_KEY.name] = DefaultDebugExecutor.getDebugExecutorInstance()
      return SimpleDataContext.getSimpleContext(data, null)
    }
  }
}
