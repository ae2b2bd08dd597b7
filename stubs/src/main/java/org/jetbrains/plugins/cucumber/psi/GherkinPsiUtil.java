// Stand-in for the host: Gherkin PSI helpers (Cucumber plug-in).
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class GherkinPsiUtil {
  private GherkinPsiUtil() {
  }

  public static @Nullable GherkinFile getGherkinFile(@Nullable PsiElement element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    return file instanceof GherkinFile gherkinFile ? gherkinFile : null;
  }
}
