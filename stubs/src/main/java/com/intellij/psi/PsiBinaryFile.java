// Stand-in for the host: a file whose content is not text.
package com.intellij.psi;

public interface PsiBinaryFile extends PsiFile {
}
