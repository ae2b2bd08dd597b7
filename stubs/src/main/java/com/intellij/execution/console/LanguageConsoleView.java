// Stand-in for the host: a console view with an editable input file.
package com.intellij.execution.console;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface LanguageConsoleView {
  PsiFile getFile();

  VirtualFile getVirtualFile();
}
