// Stand-in for the host: a CSS (or CSS-dialect) file.
package com.intellij.psi.css;

import com.intellij.psi.PsiFile;

public interface StylesheetFile extends PsiFile {
}
