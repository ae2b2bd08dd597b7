package com.intellij.lang.javascript.config.graph

/** What [JSConfigGraphCache] holds at one moment: the graphs of its four caches. */
class JSConfigGraphCacheDump(
  val configGraphs: Collection<JSImportGraph>,
  val detachedFiles: Collection<JSImportGraph>,
  val detachedFilesInConfigContext: Collection<JSImportGraph>,
  val projectScopeFiles: Collection<JSImportGraph>,
)
