package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A JavaScript visitor that goes on into the children of every element it visits.
 */
public class JSRecursiveWalkingElementVisitor extends JSElementVisitor {
  private boolean myStopped;

  @Override
  public void visitElement(@NotNull PsiElement element) {
    super.visitElement(element);
    if (myStopped) return;
    element.acceptChildren(this);
    elementFinished(element);
  }

  /** Ends the walk: no further element is entered. */
  public void stopWalking() {
    myStopped = true;
  }

  /** Called once the element's children have all been walked. */
  protected void elementFinished(@NotNull PsiElement element) {
  }
}
