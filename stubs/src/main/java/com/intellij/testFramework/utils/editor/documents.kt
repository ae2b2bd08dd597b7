// Stand-in for the host: document helpers of the test framework.
package com.intellij.testFramework.utils.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager

/** Writes the document's text to its file. */
fun Document.saveToDisk() {
  FileDocumentManager.getInstance().saveDocument(this)
}
