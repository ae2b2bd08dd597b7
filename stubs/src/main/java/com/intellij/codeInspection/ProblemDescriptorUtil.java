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
      // LIKE_UNUSED_SYMBOL and LIKE_UNKNOWN_SYMBOL also land here, where the host gives them their
      // own kinds; severityRegistrar is ignored.
      default:
        return new HighlightInfoType.HighlightInfoTypeImpl(severity);
    }
  }

  /** The text of the element under the range (the range is in file offsets). */
  public static @NotNull String extractHighlightedText(@org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange range,
                                                       @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement element) {
    if (element == null) return "";
    String text = element.getText();
    if (text == null) return "";
    if (range == null) return text;
    int start = element.getTextRange().getStartOffset();
    int from = Math.max(0, Math.min(text.length(), range.getStartOffset() - start));
    int to = Math.max(from, Math.min(text.length(), range.getEndOffset() - start));
    return text.substring(from, to);
  }
}
