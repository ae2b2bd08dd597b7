/*
 * Wraps a relational expression node whose operands are its direct expression children. Dispatch
 * goes from the generic accept to visitExpressionRelation for Puppet visitors, and
 * getExpressionList collects the operands fresh from the tree on every call, so it always reflects
 * the node's current children.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionRelation;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionRelationImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionRelation {
    public PsiPuppetExpressionRelationImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionRelation(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Without this check a Puppet visitor passed as a PsiElementVisitor would never reach
        // visitExpressionRelation.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @NotNull
    public List<PsiPuppetExpression> getExpressionList() {
        // Only immediate PsiPuppetExpression children are gathered, in document order; with none
        // present the list is empty rather than null.
        List<PsiPuppetExpression> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
        if (list == null) {
            $$$reportNull$$$0(2);
        }
        return list;
    }

    private static void $$$reportNull$$$0(int i) {
        // Two slots for a null result (code 2), three for a null visitor (code 0 from the typed
        // accept, code 1 from the generic one).
        Object[] objArr = new Object[i == 2 ? 2 : 3];
        switch (i) {
            case 2:
                objArr[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionRelationImpl";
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
                objArr[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionRelationImpl";
                break;
        }
        switch (i) {
            case 2:
                break;
            default:
                objArr[2] = "accept";
                break;
        }
        // Tracing code 0: the slots are "visitor", the class path and "accept", giving "Argument
        // for @NotNull parameter 'visitor' of …PsiPuppetExpressionRelationImpl.accept must not be
        // null".
        String format = String.format(i == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objArr);
        switch (i) {
            case 2:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
