/*
 * Converts files and paths into the path form a language service uses. Factories registered on the
 * extension point build a helper for a protocol and directory.
 */
package com.intellij.lang.javascript.service.protocol

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

import kotlin.jvm.JvmStatic

interface JSLanguageServiceRemoteHelper {
  fun getFilePath(file: VirtualFile): String?
  fun getFilePath(path: String): String

  interface Factory {
    /**
     * Returning null means this factory supplies no helper.
     */
    fun createRemoteHelper(
      protocol: JSLanguageServiceProtocol,
      directory: String,
    ): JSLanguageServiceRemoteHelper?
  }

  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<Factory> = ExtensionPointName.create("JavaScript.languageServiceRemoteHelperFactory")
  }
}
