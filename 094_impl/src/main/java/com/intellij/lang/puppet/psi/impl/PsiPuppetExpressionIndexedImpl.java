/*
 * Wraps a parsed indexed Puppet expression node in the PSI tree, keeping no state beyond the
 * ASTNode handed to the constructor. Any visitor enters through the generic accept, which passes
 * Puppet visitors to the typed overload and all others to the inherited one. getExpressionList
 * reads the operand expressions from the node's direct children on each call.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionIndexed;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionIndexedImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionIndexed {
    public PsiPuppetExpressionIndexedImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionIndexed(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // This type test is what routes a Puppet visitor, even when it arrives typed as a plain
        // PsiElementVisitor, to visitExpressionIndexed; without it such a visitor would get only
        // the inherited default visit.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @NotNull
    public List<PsiPuppetExpression> getExpressionList() {
        // Only direct children that are PsiPuppetExpression are collected, in source order;
        // expressions nested deeper, such as inside one of those children, are not included.
        List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
        if (list == null) {
            $$$reportNull$$$0(2);
        }
        return list;
    }

    private static void $$$reportNull$$$0(int i) {
        // Code 2 stands for a null return from getExpressionList and fills two format slots
        // (class, method); codes 0 and 1 stand for a null visitor in either accept and fill three
        // (parameter, class, method).
        Object[] objArr = new Object[i == 2 ? 2 : 3];
        switch (i) {
            case 2:
                objArr[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionIndexedImpl";
                break;
            default:
                objArr[0] = "visitor";
                break;
        }
        switch (i) {
            case 2:
                objArr[1] = "getExpressionList";
                break;
            default:
                objArr[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionIndexedImpl";
                break;
        }
        switch (i) {
            case 2:
                break;
            default:
                objArr[2] = "accept";
                break;
        }
        String format = String.format(i == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objArr);
        // A null return is reported as IllegalStateException and a null argument as
        // IllegalArgumentException, so this method never returns normally.
        switch (i) {
            case 2:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
