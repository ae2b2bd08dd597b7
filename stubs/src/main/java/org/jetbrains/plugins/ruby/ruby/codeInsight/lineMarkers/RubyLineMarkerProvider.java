// Stand-in for the host: the Ruby plug-in's gutter marks and method separators.
package org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class RubyLineMarkerProvider {
  private RubyLineMarkerProvider() {
  }

  public static @Nullable LineMarkerInfo<?> getLineSeparator(RubyLineSeparatorProvider provider, PsiElement element) {
    return null;
  }
}
