@file:JvmName("JSFrameworkLspServerDescriptorKt")

package com.intellij.lang.typescript.lsp

import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Returns the TypeScript service directory of the [project], refreshing it if needed.
 */
fun getTypeScriptServiceDirectory(project: Project): String {
  // This also refreshes the watcher's service directory, so the call is not a pure lookup.
  return TypeScriptServiceDirectoryWatcher.getService(project).calcServiceDirectoryAndRefresh()
}

/**
 * Restarts the [TypeScriptService]s of the [project] later on the EDT, unless the project is disposed.
 */
fun restartTypeScriptServicesAsync(project: Project) { ApplicationManager.getApplication().invokeLater({
    // Runs later on the EDT. The project.disposed condition skips the restart if the project is
    // gone by then.
    TypeScriptService.restartServices(project)
  }, project.disposed)
}
