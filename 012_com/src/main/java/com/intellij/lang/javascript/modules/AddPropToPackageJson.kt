/*
 * Adds a property to the root JSON object of a package file through the PSI inside a write
 * command. It then flushes the pending PSI changes into the document and saves it, so the new
 * property reaches the file on disk.
 */
package com.intellij.lang.javascript.modules

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.utils.editor.saveToDisk

fun addPropToPackageJson(project: Project, pkgFile: VirtualFile, name: String, value: String) {
  com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) {
    val file = com.intellij.psi.PsiManager.getInstance(project).findFile(pkgFile) as? com.intellij.json.psi.JsonFile
      ?: throw IllegalStateException("Cannot find JSON file for $pkgFile")
    val rootObj = file.topLevelValue as? com.intellij.json.psi.JsonObject
      ?: throw IllegalStateException("Package.json does not contain a root object")
    // The value is inserted as raw JSON text, so a string must carry its own quotes, for example
    // "\"module\"".
    val prop = com.intellij.json.psi.JsonElementGenerator(project).createProperty(name, value)
    com.intellij.json.psi.JsonPsiUtil.addProperty(rootObj, prop, false)
  }
  val doc = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(pkgFile)
            ?: throw IllegalStateException("Cannot find document for $pkgFile")
  com.intellij.openapi.application.WriteAction.run<RuntimeException> {
    // Without this step the saved text could miss the property just added.
    com.intellij.psi.PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(doc)
    doc.saveToDisk()
  }
}
