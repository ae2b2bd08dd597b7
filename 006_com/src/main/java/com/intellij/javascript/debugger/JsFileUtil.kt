package com.intellij.javascript.debugger

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

object JsFileUtil {
  /** Opens the file at its start; no file (a URL nothing maps) gives nowhere to go. */
  @JvmStatic
  fun createNavigatable(project: Project, file: VirtualFile?): Navigatable? = file?.let { OpenFileDescriptor(project, it) }
}
