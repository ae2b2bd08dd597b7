/*
 * Wraps a regex expression node and exposes the one expression it contains. The generic accept
 * forwards Puppet visitors to visitExpressionRegex and others to the inherited accept;
 * getExpression looks the child up on each call and is declared never to return null.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetExpressionRegex;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetExpressionRegexImpl extends PsiPuppetExpressionImpl implements PsiPuppetExpressionRegex {
    public PsiPuppetExpressionRegexImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitExpressionRegex(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Only a PsiPuppetVisitor gets the typed callback; every other visitor is handled by the
        // superclass.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @NotNull
    public PsiPuppetExpression getExpression() {
        // The first direct PsiPuppetExpression child is looked up and passed through the inherited
        // notNullChild before the local check, so a null can reach the return only if that call
        // lets it through.
        PsiPuppetExpression child = notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class));
        if (child == null) {
            $$$reportNull$$$0(2);
        }
        return child;
    }

    private static void $$$reportNull$$$0(int i) {
        // Code 2 (null result of getExpression) fills two slots, class and method; codes 0 and 1
        // (null visitor) fill three, "visitor", class and "accept".
        Object[] objArr = new Object[i == 2 ? 2 : 3];
        switch (i) {
            case 2:
                objArr[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionRegexImpl";
                break;
            default:
                objArr[0] = "visitor";
                break;
        }
        switch (i) {
            case 2:
                objArr[1] = "getExpression";
                break;
            default:
                objArr[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetExpressionRegexImpl";
                break;
        }
        switch (i) {
            case 2:
                break;
            default:
                objArr[2] = "accept";
                break;
        }
        String format = String.format(i == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objArr);
        switch (i) {
            case 2:
                // For code 2 the message reads "@NotNull method
                // …PsiPuppetExpressionRegexImpl.getExpression must not return null".
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
