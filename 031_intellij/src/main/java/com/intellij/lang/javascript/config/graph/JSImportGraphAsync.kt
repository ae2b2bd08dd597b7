package com.intellij.lang.javascript.config.graph

import com.intellij.lang.javascript.config.JSFileImports
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.vfs.VirtualFile

/**
 * The import graph of the asynchronous incremental build: when a file of the built graph changes, the graph cache has
 * [JSGraphBuildExecutor] rebuild that file's edges in the background instead of queueing the file for the next request.
 */
@Suppress("DEPRECATION")
internal class JSImportGraphAsync(searcher: JSFileImports, rootFile: VirtualFile) : JSImportGraph(searcher, rootFile) {
  override fun isRebuildOnChange(file: VirtualFile): Boolean = isInitialized && containsFile(file)

  override suspend fun rebuildEdges(file: VirtualFile) {
    smartReadAction(searcher.project) {
      if (isRebuildOnChange(file)) recalculateEdges(file)
    }
  }
}
