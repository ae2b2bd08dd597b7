/*
 * Adds no behaviour to the generic JavaScript element; it only gives the predicate its own PSI
 * class, built from the parsed node.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

import org.jetbrains.annotations.NotNull;

/** A Flow type predicate, %checks. */
public class FlowJSTypePredicateImpl extends JSElementImpl {
  public FlowJSTypePredicateImpl(@NotNull ASTNode node) {
    super(node);
  }
}
