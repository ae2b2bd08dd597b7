// Stand-in for the host: creates AspectJ files from templates; no templates are installed here.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public class AspectJDirectoryService {
  private static final AspectJDirectoryService ourInstance = new AspectJDirectoryService();

  public static @NotNull AspectJDirectoryService getInstance() {
    return ourInstance;
  }

  public @NotNull PsiClass createAspect(@NotNull PsiDirectory dir, @NotNull String name, @NotNull String templateName)
    throws IncorrectOperationException {
    throw new IncorrectOperationException("No template " + templateName);
  }
}
