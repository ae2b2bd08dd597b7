/*
 * An editor action for .tag JSP files: update shows it only for such files and enables it only
 * while text is selected. actionPerformed checks the same conditions again, asks for a parameter
 * name, and passes the file, editor, name and selected text to JspIntroduceParameterProcessor,
 * which does the change.
 */
package com.intellij.refactoring.lang.jsp.introduceParameter;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiFile;
import com.intellij.psi.jsp.JspFile;

import org.jetbrains.annotations.Nullable;

/**
 * Introduces a parameter into a tag file: the selected text becomes the value passed by every usage of the tag, and
 * the selection an EL reference to the new attribute.
 */
public class JspIntroduceParameterAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
    // Visibility depends on the file alone, so in a tag file the action stays visible but disabled
    // until text is selected.
    e.getPresentation().setVisible(getTagFile(e) != null);
    e.getPresentation().setEnabled(getTagFile(e) != null && editor != null && editor.getSelectionModel().hasSelection());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    JspFile tagFile = getTagFile(e);
    Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
    // Checked again because the context here may differ from the one seen by the last update.
    if (tagFile == null || editor == null || !editor.getSelectionModel().hasSelection()) return;
    String name = Messages.showInputDialog(tagFile.getProject(), "Parameter name:", "Introduce JSP Parameter", null, null, null);
    // Cancelling gives null and an empty entry gives ""; both end the action with nothing changed.
    if (name == null || name.isEmpty()) return;
    new JspIntroduceParameterProcessor(tagFile, editor, name, editor.getSelectionModel().getSelectedText()).run();
  }

  private static @Nullable JspFile getTagFile(AnActionEvent e) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(e.getDataContext());
    String name = file == null ? null : file.getName();
    // Both a JspFile and a name ending in ".tag" are needed; a page named "index.jsp" gives null.
    return file instanceof JspFile && name != null && name.endsWith(".tag") ? (JspFile)file : null;
  }
}
