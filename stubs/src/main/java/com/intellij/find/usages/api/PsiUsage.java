// Stand-in for the host: a usage at a range of a PSI file.
package com.intellij.find.usages.api;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.usages.impl.rules.UsageType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiUsage extends Usage {
  @NotNull PsiFile getFile();

  @NotNull TextRange getRange();

  default @Nullable UsageType getUsageType() {
    return null;
  }
}
