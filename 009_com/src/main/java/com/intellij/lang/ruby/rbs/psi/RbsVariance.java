package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variance of a type parameter: none, {@code out} (covariant) or {@code in} (contravariant).
 */
public enum RbsVariance {
  INVARIANT,
  COVARIANT,
  CONTRAVARIANT;

  /**
   * @param node the variance keyword of a type parameter, or null when it has none
   */
  public static @NotNull RbsVariance fromNode(@Nullable ASTNode node) {
    if (node == null) return INVARIANT;
    IElementType type = node.getElementType();
    if (type == RbsElementTypesGenerated.RBS_KOUT) return COVARIANT;
    if (type == RbsElementTypesGenerated.RBS_KIN) return CONTRAVARIANT;
    return INVARIANT;
  }
}
