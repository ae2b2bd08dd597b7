/*
 * Represents a key and value pair inside a Puppet hash literal and wraps one AST node. The generic
 * accept sends Puppet visitors to visitHashPair and other visitors to the superclass, and null
 * visitors are rejected first. getExpressionList gathers the pair's parts as the expressions
 * directly beneath the node. A private helper builds the messages for null arguments and null
 * results.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetHashPair;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHashPairImpl extends PuppetCompositePsiElementBase implements PsiPuppetHashPair {
    public PsiPuppetHashPairImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        // The node passes itself so the visitor receives the concrete pair type rather than a
        // generic element.
        visitor.visitHashPair(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }

        // The instanceof check is what lets one tree walk serve both Puppet-aware and plain
        // platform visitors.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @NotNull
    @Override
    public List<PsiPuppetExpression> getExpressionList() {
        // Returns every direct PsiPuppetExpression child in tree order. Nested expressions deeper
        // down are not included, and a pair with no expression children yields an empty list
        // rather than null.
        return PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    }

    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[n == 2 ? 2 : 3];
        switch (n) {
            default: {
                objectArray[0] = "visitor";
                break;
            }
            case 2: {
                objectArray[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashPairImpl";
            }
        }
        switch (n) {
            default: {
                objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetHashPairImpl";
                break;
            }
            case 2: {
                objectArray[1] = "getExpressionList";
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
        // n = 2 selects the two-slot template, which names the class path and getExpressionList.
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
