/*
 * Abstract AST-backed base for regular-expression nodes that passes the node straight to
 * PuppetCompositePsiElementBase.
 */
package com.intellij.lang.puppet.psi.mixins;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.impl.PuppetCompositePsiElementBase;

import org.jetbrains.annotations.NotNull;

public abstract class PuppetRegexpElementMixin extends PuppetCompositePsiElementBase {
  public PuppetRegexpElementMixin(@NotNull ASTNode node) {
    super(node);
  }
}
