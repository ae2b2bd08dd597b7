/*
 * Wraps a numeric literal expression node; it has no child accessors, so its only behaviour is
 * dispatching visitors, sending Puppet visitors to visitExpressionNumeric and others to the
 * inherited accept.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionNumeric;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionNumericImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionNumeric {
    public PsiPuppetExpressionNumericImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionNumeric(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    /**
     * Ignores the code: both accept overloads lead to the same message naming the "visitor"
     * parameter of accept, always thrown as IllegalArgumentException.
     */
    private static void $$$reportNull$$$0(int i) {
        String str = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionNumericImpl", "accept");
        throw new IllegalArgumentException(str);
    }
}
