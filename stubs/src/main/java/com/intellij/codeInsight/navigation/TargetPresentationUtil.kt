// Stand-in for the host: text attributes of a file's VCS status (here none).
package com.intellij.codeInsight.navigation

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun fileStatusAttributes(project: Project, file: VirtualFile): TextAttributes? = null
