// Stand-in for the host: the wording of an unresolved reference's problem.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public final class XmlHighlightVisitor {
  private XmlHighlightVisitor() {
  }

  /** The reference's own "cannot resolve" pattern filled with its text, or a plain message. */
  public static @NotNull String getErrorDescription(@NotNull PsiReference reference) {
    String text = reference.getCanonicalText();
    if (reference instanceof EmptyResolveMessageProvider) {
      return java.text.MessageFormat.format(((EmptyResolveMessageProvider)reference).getUnresolvedMessagePattern(), text);
    }
    return "Cannot resolve symbol '" + text + "'";
  }
}
