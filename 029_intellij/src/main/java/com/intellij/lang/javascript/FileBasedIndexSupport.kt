package com.intellij.lang.javascript

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.ID

/**
 * The file-based index calls that the JavaScript support makes.
 */
interface FileBasedIndexSupport {
  fun getFileBeingCurrentlyIndexed(): VirtualFile?

  fun <K : Any> getAllKeys(indexId: ID<K, *>, project: Project): MutableCollection<K>

  /**
   * Hands each value of the key to the processor; false from the processor stops and is returned.
   */
  fun <K : Any, V : Any> processValues(
    indexId: ID<K, V>,
    dataKey: K,
    inFile: VirtualFile?,
    processor: (VirtualFile, V) -> Boolean,
    filter: GlobalSearchScope
  ): Boolean
}
