// Stand-in for the host: creates a method of a given signature in a class.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiClass;

public abstract class CreateMethodQuickFix implements LocalQuickFix {
  /** The fix, or null when the signature cannot be parsed (no parser here: null). */
  public static CreateMethodQuickFix createFix(PsiClass targetClass, String signature, String body) {
    return null;
  }
}
