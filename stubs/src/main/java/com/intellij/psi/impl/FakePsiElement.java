// Stand-in for the host: a PSI element that stands for something outside the syntax tree.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;

public abstract class FakePsiElement implements PsiElement {
}
