/*
 * Represents a whole Puppet hash literal as an expression, so it inherits the expression
 * implementation and overrides both visitor entry points. Puppet visitors land in visitHashValue;
 * other visitors go to the inherited generic accept. getHashPairList exposes the entries as the
 * pair elements found directly under this node. Null visitors are rejected through a private
 * helper that formats the exception message.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetHashPair;
import com.intellij.lang.puppet.psi.PsiPuppetHashValue;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHashValueImpl extends PsiPuppetExpressionImpl implements PsiPuppetHashValue {
    public PsiPuppetHashValueImpl(ASTNode node) {
        super(node);
    }

    /**
     * Overrides the expression-level typed accept, so Puppet visitors see this node through
     * visitHashValue instead of the inherited visit.
     */
    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        visitor.visitHashValue(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }

        // Non-Puppet visitors are handed to the parent's generic accept unchanged.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @NotNull
    @Override
    public List<PsiPuppetHashPair> getHashPairList() {
        // Lists the direct PsiPuppetHashPair children in source order. An empty hash gives an
        // empty list, and pairs nested inside values of other pairs are not included.
        return PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetHashPair.class);
    }

    /**
     * Index 2 reports a null return from getHashPairList and ends in IllegalStateException.
     * Indexes 0 and 1 report a null visitor and end in IllegalArgumentException.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[n == 2 ? 2 : 3];
        switch (n) {
            default: {
                objectArray[0] = "visitor";
                break;
            }
            case 2: {
                objectArray[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashValueImpl";
            }
        }
        switch (n) {
            default: {
                objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashValueImpl";
                break;
            }
            case 2: {
                objectArray[1] = "getHashPairList";
            }
        }
        switch (n) {
            default: {
                objectArray[2] = "accept";
                break;
            }
            case 2: {
            }
        }
        String string = String.format(n == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objectArray);
        switch (n) {
            default: {
                throw new IllegalArgumentException(string);
            }
            case 2: 
        }
        throw new IllegalStateException(string);
    }
}
