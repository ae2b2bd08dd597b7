// Stand-in for the host: a file of SQL code (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;

public interface SqlFile extends PsiFile {
}
