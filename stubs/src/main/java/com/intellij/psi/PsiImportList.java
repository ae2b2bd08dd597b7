// Stand-in for the host: the imports of a Java file.
package com.intellij.psi;

public interface PsiImportList extends PsiElement {
}
