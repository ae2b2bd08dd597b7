/*
 * Supplies editor tab titles for diagram files from their presentable name, returning null for any
 * other or null file.
 */
package com.intellij.uml.editors

import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.uml.UmlVirtualFileSystem

/**
 * DumbAware lets the platform ask for titles even while indexing is in progress.
 */
internal class DiagramEditorTabTitleProvider : EditorTabTitleProvider, DumbAware {
  override fun getEditorTabTitle(project: Project?, file: VirtualFile?): String? =
    (file as? UmlVirtualFileSystem.UmlVirtualFile)?.presentableName
}
