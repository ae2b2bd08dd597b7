// Stand-in for the host: a node type whose contents are parsed on first access.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public interface ILazyParseableElementTypeBase {
  ASTNode parseContents(@NotNull ASTNode chameleon);
}
