/*
 * Wraps a unary expression node and exposes its single operand. The generic accept forwards Puppet
 * visitors to visitExpressionUnary and others to the inherited accept, and getExpression looks up
 * the operand among the direct children on each call.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionUnary;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetExpressionUnaryImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionUnary {
    public PsiPuppetExpressionUnaryImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionUnary(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // A visitor of any other type is handled by the superclass instead of the typed callback.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @Nullable
    public PsiPuppetExpression getExpression() {
        // Returns the first direct PsiPuppetExpression child, or null when there is none; unlike
        // the regex node, no non-null guarantee is made here.
        return PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class);
    }

    /**
     * Both accept overloads end in this same fixed IllegalArgumentException message, whatever the
     * code.
     */
    private static void $$$reportNull$$$0(int i) {
        String str = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionUnaryImpl", "accept");
        throw new IllegalArgumentException(str);
    }
}
