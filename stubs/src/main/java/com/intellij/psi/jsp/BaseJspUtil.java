// Stand-in for the host: JSP helpers.
package com.intellij.psi.jsp;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class BaseJspUtil {
  public static @Nullable BaseJspFile getJspFile(@Nullable PsiFile file) {
    return file instanceof BaseJspFile ? (BaseJspFile)file : null;
  }
}
