/*
 * Represents a Puppet heredoc as an expression node with no child accessors of its own. Its only
 * job is visitor routing: Puppet visitors go to visitHeredocExpression and other visitors to the
 * inherited generic accept, after a null check.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetHeredocExpression;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHeredocExpressionImpl extends PsiPuppetExpressionImpl implements PsiPuppetHeredocExpression {
    public PsiPuppetHeredocExpressionImpl(ASTNode node) {
        super(node);
    }

    /**
     * Replaces the inherited expression visit, so heredocs reach their own visitor method.
     */
    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        visitor.visitHeredocExpression(this);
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
     * Ignores n: both accept overloads share one message, so every call throws
     * IllegalArgumentException naming the visitor parameter of accept.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[3];
        objectArray[0] = "visitor";
        objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHeredocExpressionImpl";
        objectArray[2] = "accept";
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objectArray));
    }
}
