/*
 * Checks the project's Node.js interpreter when a project starts and falls back to 'node' from
 * PATH if the configured local interpreter is invalid. It first reports startup to the usage
 * collector, then gets the interpreter manager service asynchronously. It leaves the setting alone
 * for references that are not constant, for remote references, and for references that do not
 * resolve to a local interpreter.
 */
package com.intellij.javascript.nodejs.interpreter

import com.intellij.javascript.nodejs.interpreter.fus.NodeInterpreterAndPackageManagerCounterUsagesCollector
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class NodeJsInterpreterManagerStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    NodeInterpreterAndPackageManagerCounterUsagesCollector.triggerOnProjectStartup(project)

    val interpreterManager = (project as ComponentManagerEx).getServiceAsync(NodeJsInterpreterManager::class.java)
    var projectInterpreterRef = interpreterManager.interpreterRef
    // Non-constant references are not checked here, and neither are remote ones, so they are never
    // replaced.
    if (!projectInterpreterRef.isConstantRef() || NodeJsRemoteInterpreterType.getInstance().isRemoteReference(projectInterpreterRef)) {
      return
    }
    // Resolving without aliases gives the concrete interpreter; anything other than a local one
    // stops the check.
    val interpreter = projectInterpreterRef.resolveWithoutAliases(project) as? NodeJsLocalInterpreter ?: return
    // An invalid local interpreter is replaced by 'node' from PATH
    if (!interpreter.isValid()) {
      // The replacement and its log line run on the EDT.
      withContext(Dispatchers.EDT) {
        val clonedFromDefaultProject = interpreterManager.isClonedFromDefaultProject
        Logger.getInstance(CoroutineScope::class.java).info("Invalid project interpreter ${projectInterpreterRef.referenceName}, updated to 'node', clonedFromDefaultProject: ${clonedFromDefaultProject}")
        // The notification is shown only when the project was not cloned from the default project;
        // a cloned project gets the silent update.
        updateProjectInterpreterRef(project, !clonedFromDefaultProject)
      }
    }
  }
}
