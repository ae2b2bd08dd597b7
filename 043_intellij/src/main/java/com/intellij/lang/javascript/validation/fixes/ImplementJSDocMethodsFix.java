/*
 * Quick fix that adds empty prototype method stubs for a class's methods in the given set. For
 * each name it builds "ClassName.prototype.name = function(){};", parses that text into a
 * JavaScript tree and adds it to the anchor's parent right after the anchor.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImplementJSDocMethodsFix  extends IntentionAndQuickFixAction {
  final JSSourceElement myAnchor;
  final String myClassName;
  final Set<String> myNonimplemented;

  public ImplementJSDocMethodsFix(final @NotNull JSSourceElement anchor, final @NotNull String className, final Set<String> nonimplemented) {
    myAnchor = anchor;
    myClassName = className;
    myNonimplemented = nonimplemented;
  }

  @NotNull
  @Override
  public String getName() {
    return JSBundle.message("javascript.fix.implement.methods");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // Shows the same text as the fix itself.
    return getText();
  }

  @Override
  public void applyFix(Project project, PsiFile file, @Nullable Editor editor) {
    // Every stub goes directly after the same anchor, so stubs end up in reverse iteration order:
    // names met as a then b give anchor, b, a.
    for(String methodName: myNonimplemented) {
      StringBuilder methodText = new StringBuilder();

      methodText.append(myClassName);
      methodText.append(".prototype.");
      methodText.append(methodName);
      methodText.append(" = function(){};");

      // Parses the statement text into a tree node that can be added to the file.
      PsiElement method = JSChangeUtil.createJSTreeFromText(project, methodText.toString()).getPsi();
      myAnchor.getParent().addAfter(method, myAnchor);
    }
  }
}
