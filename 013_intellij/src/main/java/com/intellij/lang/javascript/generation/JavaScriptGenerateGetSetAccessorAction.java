/*
 * Editor action for generating getter and setter pairs: it hands the base action an accessor
 * handler set to generate both.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JavaScriptGenerateGetSetAccessorAction extends BaseJSGenerateAction {
  @Override
  @NotNull
  protected BaseJSGenerateHandler getGenerateHandler() {
    return new JavaScriptGenerateAccessorHandler(JSGetterSetterGenerationMode.GetterAndSetter);
  }

  @Override
  protected boolean isApplicableForMemberContainer(@NotNull PsiElement jsClass, PsiFile psiFile, @NotNull Editor editor) {
    // Interfaces are excluded, as is any container that is not a JSClass, so the action is not
    // offered there.
    return jsClass instanceof JSClass && !((JSClass)jsClass).isInterface();
  }
}
