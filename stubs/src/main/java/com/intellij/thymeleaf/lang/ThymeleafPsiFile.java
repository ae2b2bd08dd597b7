// Stand-in for the host: a file of Thymeleaf expressions (injected into template attributes).
package com.intellij.thymeleaf.lang;

import com.intellij.psi.PsiFile;

public interface ThymeleafPsiFile extends PsiFile {
}
