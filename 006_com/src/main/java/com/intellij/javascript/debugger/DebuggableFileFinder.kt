package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url

/**
 * Finds the project's files behind the URLs of a debugged program's scripts, and the URLs a project file is loaded by
 * (where breakpoints set in the file must be sent).
 */
interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project): VirtualFile?

  fun findNavigatable(url: Url, project: Project): Navigatable?

  fun getRemoteUrls(file: VirtualFile): List<Url>
}
