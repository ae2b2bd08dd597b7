/*
 * Represents a hash or array index node of the Puppet syntax tree and wraps the AST node given to
 * the constructor. Visitors reach it by double dispatch: the generic accept narrows to a Puppet
 * visitor when it can, and the typed accept calls visitHashArrayIndex. getExpression looks up the
 * indexed expression among the direct children. A private helper turns a null argument or result
 * into an exception with a formatted message.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetHashArrayIndex;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHashArrayIndexImpl extends PuppetCompositePsiElementBase implements PsiPuppetHashArrayIndex {
    public PsiPuppetHashArrayIndexImpl(ASTNode node) {
        super(node);
    }

    /**
     * A null visitor makes the helper throw IllegalArgumentException with index 0 before any visit
     * happens.
     */
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        visitor.visitHashArrayIndex(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }

        // Only a PsiPuppetVisitor has visitHashArrayIndex, so any other visitor goes to the
        // superclass handling and generic tree walks still pass this node.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @NotNull
    @Override
    public PsiPuppetExpression getExpression() {
        // getChildOfType checks direct children only and yields the first PsiPuppetExpression or
        // null, and that result goes through the inherited notNullChild.
        return notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class));
    }

    /**
     * Indexes 0 and 1 report the visitor parameter of accept, and index 2 reports the return value
     * of getExpression, so the array needs only two slots for index 2.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[n == 2 ? 2 : 3];
        switch (n) {
            default: {
                objectArray[0] = "visitor";
                break;
            }
            case 2: {
                objectArray[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashArrayIndexImpl";
            }
        }
        switch (n) {
            default: {
                objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashArrayIndexImpl";
                break;
            }
            case 2: {
                objectArray[1] = "getExpression";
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
        // Reached only for n = 2, because every other index throws IllegalArgumentException in the
        // switch above.
        throw new IllegalStateException(string);
    }
}
