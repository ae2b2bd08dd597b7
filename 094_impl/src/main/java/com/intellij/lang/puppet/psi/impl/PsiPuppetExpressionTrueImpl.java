/*
 * Wraps a true literal expression node with no children to expose; it only dispatches visitors,
 * sending Puppet visitors to visitExpressionTrue and others to the inherited accept.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionTrue;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionTrueImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionTrue {
    public PsiPuppetExpressionTrueImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionTrue(this);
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
     * The code is not used: a null visitor in either accept gets the same message and always an
     * IllegalArgumentException.
     */
    private static void $$$reportNull$$$0(int i) {
        String str = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionTrueImpl", "accept");
        throw new IllegalArgumentException(str);
    }
}
