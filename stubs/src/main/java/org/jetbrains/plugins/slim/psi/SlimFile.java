// Stand-in for the host: a Slim file of the Slim plug-in.
package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface SlimFile extends PsiFile {
  default @Nullable PsiElement getDocument() {
    return null;
  }
}
