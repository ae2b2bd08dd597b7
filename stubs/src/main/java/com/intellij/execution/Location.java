// Stand-in for the host: a place in the code a run configuration is created from.
package com.intellij.execution;

import com.intellij.psi.PsiElement;

public interface Location<E extends PsiElement> {
}
