/*
 * Produces JavaScript id-index entries by running JSIdAndTodoScanner over file content, and points
 * the prebuilt-index support at a directory under the IDE home, versioned by that same scanner.
 */
package com.intellij.lang.javascript.index

import com.intellij.index.PrebuiltIndexAwareIdIndexer
import com.intellij.openapi.application.PathManager
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.util.indexing.FileContent
import java.io.File

class JSPrebuiltIdIndexerHolder : PrebuiltIndexAwareIdIndexer() {
  override fun idIndexMap(inputData: FileContent): MutableMap<IdIndexEntry, Int> =
    JSIdAndTodoScanner.scanContent(inputData).idMap

  override fun getDirName(): String =  "JavaScript"
  override fun indexRoot(): File = File(PathManager.getHomePath(), "plugins/JavaScriptLanguage/index")
  /**
   * The index version follows the scanner's version, so it changes only when the scanner's version
   * changes.
   */
  override fun getVersion(): Int = JSIdAndTodoScanner.getVersion()
}
