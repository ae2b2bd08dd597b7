package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Adds to the TypeScript class at the caret the members its interfaces and abstract bases declare
 * and it still lacks.
 */
public class TypeScriptImplementMembersHandler {
  private boolean mySkipMemberChooserDialog;

  /** With the chooser skipped, every missing member is added without asking. */
  public void setSkipMemberChooserDialog(boolean skip) {
    mySkipMemberChooserDialog = skip;
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    JSClass jsClass = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), JSClass.class);
    if (jsClass == null) return;
    TypeScriptImplementMemberUtil.implementAllMissingMembersForMemberOwner(jsClass, null);
  }
}
