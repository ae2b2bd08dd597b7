package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

import org.jetbrains.annotations.NotNull;

/** A spread member of a Flow object type, {...T}. */
public class FlowJSObjectTypeSpreadImpl extends JSElementImpl {
  public FlowJSObjectTypeSpreadImpl(@NotNull ASTNode node) {
    super(node);
  }
}
