// Stand-in for the host: how the type references of a web-types file are read.
package com.intellij.webSymbols.webTypes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.webTypes.json.WebTypes

interface WebTypesSymbolTypeSupport {
  /** The type syntax the file declares ("js-types-syntax"), null when it declares none. */
  val typesSyntax: String?

  companion object {
    @JvmStatic
    fun get(webTypes: WebTypes, project: Project, context: List<VirtualFile> = emptyList()): WebTypesSymbolTypeSupport =
      object : WebTypesSymbolTypeSupport {
        override val typesSyntax: String? = webTypes.jsTypesSyntax
      }
  }
}
