/*
 * Offers a quick fix that replaces one PSI element with another, labelled by a JSBundle message
 * key used as both its text and its family name. The replacement comes from a generator function
 * that is called lazily, at most once while it returns non-null, and then cached, so isAvailable
 * and invoke work on the same target. The first constructor wraps a ready element in such a
 * function.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class ReplacePsiElementFix implements IntentionAction {
  private PsiElement mySource;
  private PsiElement myTarget;
  private Function<Void, PsiElement> myTargetGenerator;
  private String myNameKey;

  public ReplacePsiElementFix(final PsiElement source, final PsiElement target, final String nameKey) {
    this (source, new Function<Void, PsiElement>() {
      public PsiElement fun(final Void parameter) {
        return target;
      }
    }, nameKey);
  }

  public ReplacePsiElementFix(final PsiElement source, final Function<Void, PsiElement> targetGenerator, final String nameKey) {
    mySource = source;
    myTargetGenerator = targetGenerator;
    myNameKey = nameKey;
  }

  @NotNull 
  public String getText() {
    return JSBundle.message(myNameKey);
  }

  @NotNull 
  public String getFamilyName() {
    return getText();
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    initTarget();
    return mySource.isValid() && myTarget.isValid();
  }

  /**
   * The generator runs only while myTarget is still null, so an element it builds is created once
   * and reused by later availability checks and by invoke.
   */
  private void initTarget() {
    if (myTarget == null) {
      myTarget = myTargetGenerator.fun(null);
    }
  }

  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    initTarget();
    // replace swaps mySource out of the tree for myTarget; startInWriteAction returning true has
    // the platform run this inside a write action.
    mySource.replace(myTarget);
  }

  public boolean startInWriteAction() {
    return true;
  }
}
