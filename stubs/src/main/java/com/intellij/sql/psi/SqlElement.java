// Stand-in for the host: an element of the SQL PSI tree (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;

public interface SqlElement extends PsiElement {
}
