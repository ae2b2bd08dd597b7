/*
 * Wraps another synthetic library and exposes only its TypeScript definition files. It takes the
 * source roots from the wrapped library and hides every other file.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile

open class TypeScriptDefinitionsSyntheticLibrary(private val delegateLibrary: SyntheticLibrary) : SyntheticLibrary() {
  override fun getSourceRoots(): Collection<VirtualFile> = delegateLibrary.sourceRoots

  /**
   * Equality and hash follow the wrapped library: two wrappers of equal libraries compare equal.
   */
  override fun equals(other: Any?): Boolean {
    return other is TypeScriptDefinitionsSyntheticLibrary && delegateLibrary == other.delegateLibrary
  }

  override fun hashCode(): Int {
    return delegateLibrary.hashCode()
  }

  /**
   * Directories are never excluded, so definition files in nested folders can still be reached.
   */
  override fun getExcludeFileCondition(): Condition<VirtualFile>? = Condition { file ->
    !file.isDirectory && !TypeScriptUtil.isDefinitionFile(file)
  }
}
