/*
 * Wraps a parsed multiplicative Puppet expression node, with the ASTNode from the constructor as
 * its only state. Visitor dispatch runs from the generic accept to the typed one when the visitor
 * is a Puppet visitor, and getExpressionList rebuilds the list of operand expressions from the
 * direct children each time it is called.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionMultiplicative;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionMultiplicativeImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionMultiplicative {
    public PsiPuppetExpressionMultiplicativeImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionMultiplicative(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // A PsiPuppetVisitor receives visitExpressionMultiplicative through the typed overload;
        // any other visitor falls back to the inherited accept.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @NotNull
    public List<PsiPuppetExpression> getExpressionList() {
        // The list holds the direct PsiPuppetExpression children in the order they appear; a node
        // with no such children yields an empty list.
        List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
        if (list == null) {
            $$$reportNull$$$0(2);
        }
        return list;
    }

    private static void $$$reportNull$$$0(int i) {
        // The array is sized to the message: two slots for a null result (code 2), three for a
        // null visitor (codes 0 and 1).
        Object[] objArr = new Object[i == 2 ? 2 : 3];
        switch (i) {
            case 2:
                objArr[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionMultiplicativeImpl";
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
                objArr[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionMultiplicativeImpl";
                break;
        }
        switch (i) {
            case 2:
                break;
            default:
                objArr[2] = "accept";
                break;
        }
        // Tracing code 2: the slots are the class path and "getExpressionList", giving "@NotNull
        // method …PsiPuppetExpressionMultiplicativeImpl.getExpressionList must not return null",
        // thrown below as IllegalStateException.
        String format = String.format(i == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objArr);
        switch (i) {
            case 2:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
