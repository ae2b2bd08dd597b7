// Stand-in for the host: a node of the light tree whose contents are parsed on demand.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface LighterLazyParseableNode extends LighterASTNode {
  @Nullable PsiFile getContainingFile();

  default @org.jetbrains.annotations.NotNull CharSequence getText() {
    return "";
  }
}
