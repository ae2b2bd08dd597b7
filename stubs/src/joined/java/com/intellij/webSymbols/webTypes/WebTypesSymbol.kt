// Stand-in for the host: a symbol read from a web-types file, and where its source is found.
package com.intellij.webSymbols.webTypes

import com.intellij.openapi.vfs.VirtualFile

interface WebTypesSymbol {

  /** Where the declaration of a web-types symbol lives. */
  sealed interface Location

  /** An offset in a file named relative to the context files. */
  data class FileOffset(val fileName: String, val offset: Int, val context: List<VirtualFile>) : Location {
    fun findFile(): VirtualFile? = findRelativeFile(fileName, context)
  }

  /** An export of a file named relative to the context files. */
  data class FileExport(val moduleName: String, val symbolName: String, val context: List<VirtualFile>) : Location {
    fun findFile(): VirtualFile? = findRelativeFile(moduleName, context)
  }

  /** An export of a module resolved by its package name. */
  data class ModuleExport(val moduleName: String, val symbolName: String) : Location

  companion object {
    /** The first context file (or folder) next to which the relative path names an existing file. */
    private fun findRelativeFile(path: String, context: List<VirtualFile>): VirtualFile? =
      context.firstNotNullOfOrNull { base ->
        (if (base.isDirectory) base else base.parent)?.findFileByRelativePath(path.removePrefix("./"))
      }
  }
}
