/*
 * Lets the super keyword be handled like any other expression in the tree, adding no members of
 * its own.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSSuperExpression in the JavaScript tree. */
public class JSSuperExpressionImpl extends JSExpressionImpl implements JSSuperExpression {
  /**
   * Built from the parsed node alone, so there is no stub form.
   */
  public JSSuperExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
