package com.intellij.lang.javascript.config.graph

import com.intellij.util.containers.ConcurrentIntObjectMap

/** Reports how much a cache of [JSConfigGraphCache] holds (its graphs and their nodes) to the graph cache's log. */
internal object JSConfigGraphCacheUsagesCollector {
  enum class CacheName {
    CONFIG_GRAPHS,
    DETACHED_FILES,
    DETACHED_FILES_IN_CONFIG_CONTEXT,
    PROJECT_SCOPE_FILES
  }

  fun logCacheStats(cache: ConcurrentIntObjectMap<JSImportGraph>, cacheName: CacheName) {
    val graphs = cache.values()
    JSConfigGraphCache.LOG.info("Graph cache $cacheName: ${graphs.size} graphs, ${graphs.sumOf { it.nodeCount }} nodes")
  }
}
