// Stand-in for the host: where a live template is asked for (the file and editor).
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public final class TemplateActionContext {
  private final PsiFile myFile;
  private final Editor myEditor;

  private TemplateActionContext(PsiFile file, Editor editor) {
    myFile = file;
    myEditor = editor;
  }

  /** The context of expanding a template at the editor's caret in the file. */
  public static TemplateActionContext expanding(PsiFile file, Editor editor) {
    return new TemplateActionContext(file, editor);
  }

  public PsiFile getFile() {
    return myFile;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
