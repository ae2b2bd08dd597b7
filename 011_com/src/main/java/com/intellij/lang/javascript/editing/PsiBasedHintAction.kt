/*
 * Runs a mouse-triggered action on the PSI element under the pointer. actionPerformed takes the
 * editor, project and file from the event's data context and maps the pointer's screen point to a
 * document offset. It then hands the element just left of that offset to the subclass's
 * runOnElement. If any step yields nothing, the action ends silently.
 */
package com.intellij.lang.javascript.editing

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Looks up the PSI element at the position of the mouse event and passes it to [runOnElement].
 */
abstract class PsiBasedHintAction(@NlsActions.ActionText val text: String) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.getData(CommonDataKeys.EDITOR)
                 ?: return
    val project = dataContext.getData(CommonDataKeys.PROJECT)
                  ?: return
    val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project)
                  ?: return
    // Only a mouse event carries the pointer location, so keyboard or other invocations stop here.
    val inputEvent = (e.inputEvent as? MouseEvent)
                     ?: return
    val component = inputEvent.source as? Component
                    ?: return
    // The mouse event's screen location is converted into the editor
    // content component's coordinates.
    val p = Point(inputEvent.xOnScreen, inputEvent.yOnScreen)
    SwingUtilities.convertPointFromScreen(p, editor.contentComponent)
    val logicalPosition = editor.xyToLogicalPosition(p)
    val offset = editor.logicalPositionToOffset(logicalPosition)
    // The lookup uses the character left of the mapped offset, so offset 0 has no candidate. For
    // example, offset 10 looks up the element at index 9.
    if (offset < 1) {
      return
    }
    val elementAtOffset = psiFile.findElementAt(offset - 1)
                          ?: return
    runOnElement(project, elementAtOffset)
  }

  /**
   * Called only after the editor, file, pointer offset and element have all resolved.
   */
  abstract fun runOnElement(project: Project, elementAtOffset: PsiElement)
}
