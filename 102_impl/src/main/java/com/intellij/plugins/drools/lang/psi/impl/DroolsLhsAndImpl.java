/*
 * PSI node for an and-group on a rule's left-hand side, whose operands are DroolsLhsUnary
 * children. It keeps no state of its own, and the operand list is rebuilt from the tree on each
 * request. The generic accept narrows DroolsVisitor instances to visitLhsAnd and leaves other
 * visitors to the composite base. Null checks on the visitor and on the returned list throw
 * through $$$reportNull$$$0.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsLhsAnd;
import com.intellij.plugins.drools.lang.psi.DroolsLhsUnary;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsLhsAndImpl extends DroolsPsiCompositeElementImpl implements DroolsLhsAnd {
  public DroolsLhsAndImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitLhsAnd(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    // Without this narrowing, a DroolsVisitor passed as a plain PsiElementVisitor would never
    // reach visitLhsAnd.
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public List<DroolsLhsUnary> getLhsUnaryList() {
    // Only direct children count, so unary elements nested deeper are left out. For example, an
    // and-node with a single DroolsLhsUnary child yields a one-element list.
    List<DroolsLhsUnary> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsLhsUnary.class);
    if (list == null) {
      $$$reportNull$$$0(2);
    }
    return list;
  }

  /**
   * Index 2 marks a null list from getLhsUnaryList and produces a two-argument
   * IllegalStateException naming that method. Indexes 0 and 1 come from the accept overloads and
   * produce a three-argument IllegalArgumentException naming the visitor parameter.
   */
  private static void $$$reportNull$$$0(int index) {
    String message;
    switch (index) {
      case 2:
        message = "@NotNull method %s.%s must not return null";
        break;
      default:
        message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    int size;
    switch (index) {
      case 2:
        size = 2;
        break;
      default:
        size = 3;
        break;
    }
    Object[] args = new Object[size];
    switch (index) {
      case 2:
        args[0] = "com/intellij/plugins/drools/lang/psi/impl/DroolsLhsAndImpl";
        break;
      default:
        args[0] = "visitor";
        break;
    }
    switch (index) {
      case 2:
        args[1] = "getLhsUnaryList";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsLhsAndImpl";
        break;
    }
    switch (index) {
      case 2:
        break;
      default:
        args[2] = "accept";
        break;
    }
    String format = String.format(message, args);
    switch (index) {
      case 2:
        throw new IllegalStateException(format);
      default:
        throw new IllegalArgumentException(format);
    }
  }
}
