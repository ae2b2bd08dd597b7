// Stand-in for the host: the per-project factory of web symbols query executors; it is also the
// parent of what lives as long as the project's queries.
package com.intellij.webSymbols.query

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

class WebSymbolsQueryExecutorFactory private constructor() : Disposable {
  override fun dispose() {}

  companion object {
    private val instances: MutableMap<Project, WebSymbolsQueryExecutorFactory> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun getInstance(project: Project): WebSymbolsQueryExecutorFactory =
      instances.getOrPut(project) { WebSymbolsQueryExecutorFactory() }
  }
}
