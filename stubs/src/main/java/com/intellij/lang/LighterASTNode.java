// Stand-in for the host: a node of the light syntax tree that stubs are built from.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface LighterASTNode {
  @NotNull IElementType getTokenType();
}
