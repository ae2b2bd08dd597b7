/*
 * Gathers the stub index calls the JavaScript support uses in one interface. Through it, callers
 * find indexed PSI elements by key, the files that hold a key, all keys of an index, and a tracker
 * that changes with the stub index.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.util.Processor

/**
 * The stub index calls that the JavaScript support makes.
 */
interface StubIndexSupport {
  fun <Key, Psi : PsiElement?> processElements(
    indexKey: StubIndexKey<Key, Psi?>,
    key: Key,
    project: Project,
    scope: GlobalSearchScope?,
    requiredClass: Class<Psi?>,
    processor: Processor<in Psi?>,
  ): Boolean

  /**
   * Runs the same lookup as processElements but returns the matches as a collection, not one by
   * one to a processor.
   */
  fun <Key, Psi : PsiElement?> getElements(
    indexKey: StubIndexKey<Key, Psi?>,
    key: Key,
    project: Project,
    scope: GlobalSearchScope?,
    requiredClass: Class<Psi?>,
  ): MutableCollection<Psi?>

  /**
   * This method and the file count below need a scope, while the element lookups accept a null
   * one.
   */
  fun <Key> getContainingFilesIterator(indexKey: StubIndexKey<Key, *>, dataKey: Key, project: Project, scope: GlobalSearchScope): MutableIterator<VirtualFile>

  fun <Key> getMaxContainingFileCount(indexKey: StubIndexKey<Key, *>, dataKey: Key, project: Project, scope: GlobalSearchScope): Int

  fun <Key> getAllKeys(indexKey: StubIndexKey<Key, *>, project: Project): MutableCollection<Key>

  fun getStubIndexModificationTracker(project: Project): ModificationTracker
}
