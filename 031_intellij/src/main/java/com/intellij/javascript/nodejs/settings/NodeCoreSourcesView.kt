package com.intellij.javascript.nodejs.settings

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities

/**
 * The row under the interpreter field in the Node settings view: it shows the version of the Node
 * core sources that go with the chosen interpreter, and nothing while no version is known.
 */
class NodeCoreSourcesView(private val project: Project, private val requestor: VirtualFile?) : NodeVersionListener {
  private val label = JLabel()

  fun getComponent(): JComponent = label

  override suspend fun versionUpdated(interpreter: NodeJsInterpreter?, version: SemVer?) {
    val text = if (version != null) "Node.js core library sources: v" + version.getRawVersion() else ""
    SwingUtilities.invokeLater { label.text = text }
  }
}
