// Stand-in for the host: Java view of directories (packages, new classes from templates); no templates or packages here.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaDirectoryService {
  private static final JavaDirectoryService ourInstance = new JavaDirectoryService();

  public static @NotNull JavaDirectoryService getInstance() {
    return ourInstance;
  }

  public @Nullable PsiPackage getPackage(@NotNull PsiDirectory dir) {
    return null;
  }

  public @NotNull PsiClass createClass(@NotNull PsiDirectory dir, @NotNull String name, @NotNull String templateName,
                                       boolean askForUndefinedVariables) throws IncorrectOperationException {
    throw new IncorrectOperationException("No template " + templateName);
  }
}
