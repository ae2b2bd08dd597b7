// Stand-in for the host: a formatting block made for a node of the syntax tree.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.Nullable;

public interface ASTBlock extends Block {
  @Nullable ASTNode getNode();
}
