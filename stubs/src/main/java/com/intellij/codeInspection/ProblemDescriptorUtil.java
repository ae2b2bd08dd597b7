// Stand-in for the host: how a problem's highlight type and severity become a highlighting kind.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

public final class ProblemDescriptorUtil {
  private ProblemDescriptorUtil() {
  }

  public static @NotNull HighlightInfoType getHighlightInfoType(@NotNull ProblemHighlightType highlightType,
                                                                @NotNull HighlightSeverity severity,
                                                                @NotNull SeverityRegistrar severityRegistrar) {
    switch (highlightType) {
      case GENERIC_ERROR:
      case ERROR:
        return HighlightInfoType.ERROR;
      case WARNING:
        return HighlightInfoType.WARNING;
      case WEAK_WARNING:
        return HighlightInfoType.WEAK_WARNING;
      case INFORMATION:
        return HighlightInfoType.INFORMATION;
      default:
        return new HighlightInfoType.HighlightInfoTypeImpl(severity);
    }
  }
}
