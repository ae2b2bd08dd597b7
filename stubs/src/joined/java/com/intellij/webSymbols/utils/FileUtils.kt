// Stand-in for the host: file helpers of the web symbols engine.
package com.intellij.webSymbols.utils

import com.intellij.openapi.vfs.VirtualFile

object FileUtils {
  /** The stand-in host has no light copies of files, so a file is its own original. */
  @JvmStatic
  fun findOriginalFile(file: VirtualFile?): VirtualFile? = file
}
