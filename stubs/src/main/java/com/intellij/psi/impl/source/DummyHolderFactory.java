// Stand-in for the host: creates holders for detached tree fragments.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.util.CharTable;

public class DummyHolderFactory {
  public static DummyHolder createHolder(PsiManager manager, PsiElement context, CharTable table) {
    return new DummyHolder();
  }
}
