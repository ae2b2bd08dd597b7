// Stand-in for the host: says where the Ruby plug-in draws method separators.
package org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers;

import com.intellij.psi.PsiElement;

public interface RubyLineSeparatorProvider {
  boolean isSeparatorAllowed(PsiElement element);
}
