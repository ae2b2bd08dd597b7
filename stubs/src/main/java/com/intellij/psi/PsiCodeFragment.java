// Stand-in for the host: a file made of a piece of code typed by the user, in the context of another element.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
}
