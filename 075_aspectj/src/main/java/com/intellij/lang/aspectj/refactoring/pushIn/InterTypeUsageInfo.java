/*
 * Pairs an inter-type declaration, held as the usage's element, with the class that the push-in
 * moves it into.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.psi.PsiClass;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

/**
 * An inter-type declaration to push in, with the class it goes into.
 */
public class InterTypeUsageInfo extends UsageInfo {
  private final PsiClass myTarget;

  public InterTypeUsageInfo(@NotNull PsiInterTypeDeclaration source, @NotNull PsiClass target) {
    super(source);
    myTarget = target;
  }

  @NotNull
  public PsiInterTypeDeclaration getSource() {
    // The cast holds because the constructor hands the declaration to the superclass as the
    // usage's element.
    return (PsiInterTypeDeclaration)getElement();
  }

  @NotNull
  public PsiClass getTarget() {
    return myTarget;
  }
}
