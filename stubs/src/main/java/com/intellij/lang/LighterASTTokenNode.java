// Stand-in for the host: a leaf of the light syntax tree, with its text.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

public interface LighterASTTokenNode extends LighterASTNode {
  @NotNull CharSequence getText();
}
