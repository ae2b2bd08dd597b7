/*
 * Implements StubIndexSupport by passing each call on to the platform StubIndex. Element lookup is
 * the one call with extra logic: when the scope is a GlobalSearchScopeWithIdFilter, it wraps the
 * scope's filter in an IdFilter and hands that, together with the scope, to the static
 * StubIndex.getElements.
 */
package com.intellij.lang.javascript

import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter

internal class BackendStubIndexSupport : StubIndexSupport {

  /**
   * The instance is fetched again on every access rather than held in a field.
   */
  private val stubIndex: StubIndex
    get() = StubIndex.getInstance()

  override fun <Key, Psi : PsiElement?> processElements(
    indexKey: StubIndexKey<Key, Psi?>,
    key: Key,
    project: Project,
    scope: GlobalSearchScope?,
    requiredClass: Class<Psi?>,
    processor: Processor<in Psi?>,
  ): Boolean {
    // The result comes straight from the index, so it is false when the processor stops the walk
    // early.
    return stubIndex.processElements(indexKey, key, project, scope, requiredClass, processor)
  }

  override fun <Key, Psi : PsiElement?> getElements(
    indexKey: StubIndexKey<Key, Psi?>,
    key: Key,
    project: Project,
    scope: GlobalSearchScope?,
    requiredClass: Class<Psi?>,
  ): MutableCollection<Psi?> {
    // Only scopes that carry their own id filter get one passed to the index
    val idFilter = (scope as? GlobalSearchScopeWithIdFilter)?.let {
      // Reads the scope's filter on every check (none lets every file pass), so each lookup uses the filter the scope holds
      // at that moment.
      object : IdFilter() {
        /**
         * Example: a scope without a filter answers true for id 42, while a scope with a filter
         * answers whatever that filter's containsFileId(42) returns.
         */
        override fun containsFileId(id: Int): Boolean =
          (scope as GlobalSearchScopeWithIdFilter).filter?.containsFileId(id) ?: true
      }
    }
    // Uses the static overload because it takes an IdFilter; idFilter is null for any other scope
    // type and for a null scope.
    return StubIndex.getElements(indexKey, key, project, scope, idFilter, requiredClass)
  }

  override fun <Key> getContainingFilesIterator(
    indexKey: StubIndexKey<Key, *>,
    dataKey: Key,
    project: Project,
    scope: GlobalSearchScope,
  ): MutableIterator<VirtualFile> {
    return stubIndex.getContainingFilesIterator(indexKey, dataKey, project, scope)
  }

  override fun <Key> getMaxContainingFileCount(
    indexKey: StubIndexKey<Key, *>,
    dataKey: Key,
    project: Project,
    scope: GlobalSearchScope,
  ): Int {
    return stubIndex.getMaxContainingFileCount(indexKey, dataKey, project, scope)
  }

  override fun <Key> getAllKeys(
    indexKey: StubIndexKey<Key, *>,
    project: Project,
  ): MutableCollection<Key> {
    return stubIndex.getAllKeys(indexKey, project)
  }

  override fun getStubIndexModificationTracker(project: Project): ModificationTracker {
    // Callers can compare this tracker's count between calls to notice that stub index contents
    // changed.
    return stubIndex.getStubIndexModificationTracker(project)
  }
}
