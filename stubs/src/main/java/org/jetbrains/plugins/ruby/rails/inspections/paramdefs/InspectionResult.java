// Stand-in for the host: the Ruby engine's verdict on a call argument that a parameter definition checks.
package org.jetbrains.plugins.ruby.rails.inspections.paramdefs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionResult {
  private final PsiElement myElement;
  private final boolean myOk;

  private InspectionResult(@Nullable PsiElement element, boolean ok) {
    myElement = element;
    myOk = ok;
  }

  public static @NotNull InspectionResult createOkResult(@Nullable PsiElement element) {
    return new InspectionResult(element, true);
  }
}
