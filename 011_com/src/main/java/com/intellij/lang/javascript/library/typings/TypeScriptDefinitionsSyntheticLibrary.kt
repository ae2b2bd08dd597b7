/*
 * Presents the delegate library's source roots as a synthetic library that excludes every plain
 * file TypeScriptUtil does not treat as a definition file, while directories always stay included.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.vfs.VirtualFile

abstract class TypeScriptDefinitionsSyntheticLibrary(id: String, private val delegateLibrary: SyntheticLibrary)
  : SyntheticLibrary(id, SyntheticLibrary.ExcludeFileCondition { isDir, fileName, _, _, _ ->
  !isDir && !TypeScriptUtil.isDefinitionFile(fileName)
}) {

  override fun getSourceRoots(): Collection<VirtualFile> = delegateLibrary.sourceRoots

  // Identity comes only from the delegate, so any two instances wrapping equal delegates are
  // equal, whatever their id or subclass.
  override fun equals(other: Any?): Boolean {
    return other is TypeScriptDefinitionsSyntheticLibrary && delegateLibrary == other.delegateLibrary
  }

  override fun hashCode(): Int {
    return delegateLibrary.hashCode()
  }

}
