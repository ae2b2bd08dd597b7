// Stand-in for the host: lets a plug-in claim Java debugger breakpoints and actions for its files.
package com.intellij.debugger.engine;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class JavaDebugAware {
  public boolean isBreakpointAware(@NotNull PsiFile psiFile) {
    return false;
  }

  public boolean isActionAware(@NotNull PsiFile psiFile) {
    return false;
  }
}
