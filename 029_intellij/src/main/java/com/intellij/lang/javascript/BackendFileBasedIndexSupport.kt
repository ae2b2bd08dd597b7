/*
 * Implements FileBasedIndexSupport by forwarding each call to the platform's FileBasedIndex
 * instance, which is fetched anew on every call.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.ID

class BackendFileBasedIndexSupport : FileBasedIndexSupport {
  override fun getFileBeingCurrentlyIndexed(): VirtualFile? {
    return FileBasedIndex.getInstance().getFileBeingCurrentlyIndexed()
  }

  override fun <K : Any> getAllKeys(indexId: ID<K, *>, project: Project): MutableCollection<K> {
    return FileBasedIndex.getInstance().getAllKeys(indexId, project)
  }

  override fun <K : Any, V : Any> processValues(
    indexId: ID<K, V>,
    dataKey: K,
    inFile: VirtualFile?,
    processor: (VirtualFile, V) -> Boolean,
    filter: GlobalSearchScope
  ): Boolean {
    // The lambda adapts the Kotlin function type to the processor that
    // FileBasedIndex.processValues takes; each Boolean it returns is passed through, as is the
    // call's own result.
    return FileBasedIndex.getInstance().processValues(indexId, dataKey, inFile, { file, value -> processor(file, value) }, filter)
  }
}
