/*
 * Wraps an undef literal expression node with no children to expose; it only dispatches visitors,
 * sending Puppet visitors to visitExpressionUndef and others to the inherited accept.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionUndef;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionUndefImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionUndef {
    public PsiPuppetExpressionUndefImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionUndef(this);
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
     * Regardless of the code, throws IllegalArgumentException naming the "visitor" parameter of
     * accept.
     */
    private static void $$$reportNull$$$0(int i) {
        String str = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionUndefImpl", "accept");
        throw new IllegalArgumentException(str);
    }
}
