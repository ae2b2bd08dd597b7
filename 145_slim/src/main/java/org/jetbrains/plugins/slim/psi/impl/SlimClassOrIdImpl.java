package org.jetbrains.plugins.slim.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.psi.SlimElementTypes;

/**
 * The empty name node of a ".class" or "#id" shortcut attribute.
 */
public class SlimClassOrIdImpl implements ASTNode {
  @Override
  public @NotNull IElementType getElementType() {
    return SlimElementTypes.SLIM_CLASS_OR_ID;
  }
}
