package com.intellij.lang.javascript.index

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/**
 * A file about to be indexed or checked: the file, the project it is read for when known, and its
 * text when that is already in memory (so no disk read is needed).
 */
interface JSIndexedFileContent {
  val file: VirtualFile
  val fileName: String
    get() = file.name
  val project: Project?
  val preloadedFileContent: CharSequence?
}

private class JSIndexedFileContentImpl(override val file: VirtualFile,
                                       override val project: Project?,
                                       override val preloadedFileContent: CharSequence?) : JSIndexedFileContent

@JvmOverloads
fun JSIndexedFileContent(file: VirtualFile, project: Project? = null): JSIndexedFileContent =
  JSIndexedFileContentImpl(file, project, null)

/** The PSI file's text is already loaded, so it is handed on as the preloaded content. */
fun JSIndexedFileContent(file: PsiFile): JSIndexedFileContent =
  JSIndexedFileContentImpl(requireNotNull(file.viewProvider.virtualFile) { "No virtual file for $file" }, file.project,
                           file.viewProvider.contents)

/** The same file with the document's text as its content; a null document changes nothing. */
fun JSIndexedFileContent.withDocument(document: Document?): JSIndexedFileContent =
  if (document == null) this else JSIndexedFileContentImpl(file, project, document.charsSequence)
