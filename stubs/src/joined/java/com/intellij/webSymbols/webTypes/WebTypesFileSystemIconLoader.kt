// Stand-in for the host: loads the icons of web-types from files next to the context files.
package com.intellij.webSymbols.webTypes

import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class WebTypesFileSystemIconLoader(val context: List<VirtualFile>) {
  /** The stand-in host shows no UI, so no icon is loaded. */
  fun loadIcon(path: String): Icon? = null
}
