/*
 * Element type for Puppet tree nodes, made from a debug name and passed a null language.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class PsiPuppetElementType extends IElementType {
  public PsiPuppetElementType(@NotNull String debugName) {
    super(debugName, null);
  }
}
