/*
 * Wraps a parenthesised expression node, exposing the single assignment expression it encloses.
 * Visitors enter through the generic accept, which forwards Puppet visitors to
 * visitExpressionParen and others to the inherited accept.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionAssignment;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionParen;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetExpressionParenImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionParen {
    public PsiPuppetExpressionParenImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionParen(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Routing through the typed overload here is what lets a Puppet visitor handle this node
        // specifically.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @Nullable
    public PsiPuppetExpressionAssignment getExpressionAssignment() {
        // Returns the first direct child of type PsiPuppetExpressionAssignment, or null when the
        // node has none, hence the Nullable result.
        return PsiTreeUtil.getChildOfType(this, PsiPuppetExpressionAssignment.class);
    }

    /**
     * Every caller passes a null visitor code, so one fixed IllegalArgumentException message
     * serves both accept overloads.
     */
    private static void $$$reportNull$$$0(int i) {
        String str = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionParenImpl", "accept");
        throw new IllegalArgumentException(str);
    }
}
