package com.intellij.lang.javascript;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** The live-template context of ActionScript code: the innermost file or embedded block at the offset is in ActionScript. */
public class ActionScriptCodeContextType extends TemplateContextType {
  public ActionScriptCodeContextType() {
    super("ACTION_SCRIPT", "ActionScript");
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return JavaScriptCodeContextType.getLanguage(file, offset) == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
  }
}
