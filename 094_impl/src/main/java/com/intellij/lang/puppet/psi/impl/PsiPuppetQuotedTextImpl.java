/*
 * Backs the PSI node for a quoted string, built on the quoted-string mixin, and exposes the node's
 * interpolated blocks and variable wrappers as lists of its direct children. Visitors enter
 * through the two accept overloads: Puppet visitors are routed to visitQuotedText, and any other
 * visitor is handed to the superclass. A null visitor, or a null list from either getter, ends in
 * $$$reportNull$$$0, which always throws.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetInterpolatedBlock;
import com.intellij.lang.puppet.psi.PsiPuppetQuotedText;
import com.intellij.lang.puppet.psi.PsiPuppetVarWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetQuotedStringMixin;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of quoted text psi element.
 *
 * @see PsiPuppetQuotedText
 */
public class PsiPuppetQuotedTextImpl extends PuppetQuotedStringMixin implements PsiPuppetQuotedText {
    public PsiPuppetQuotedTextImpl(final ASTNode node) {
        super(node);
    }

    /**
     * This is the typed end of the double dispatch. A null visitor is rejected with code 0 before
     * visitQuotedText is reached.
     */
    public void accept(@NotNull final PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitQuotedText(this);
    }

    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Only a PsiPuppetVisitor has visitQuotedText, so the instanceof test picks the typed
        // overload. Generic platform visitors keep the superclass behaviour instead of failing a
        // cast.
        if (visitor instanceof PsiPuppetVisitor) {
            accept((PsiPuppetVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @NotNull
    @Override
    public List<PsiPuppetInterpolatedBlock> getInterpolatedBlockList() {
        // getChildrenOfTypeAsList looks only at direct children, so blocks nested deeper are not
        // included, and the list is empty when there are none.
        @NotNull final List<PsiPuppetInterpolatedBlock> childrenOfTypeAsList = PsiTreeUtil
                .getChildrenOfTypeAsList(this, PsiPuppetInterpolatedBlock.class);
        if (childrenOfTypeAsList == null) {
            $$$reportNull$$$0(2);
        }
        return childrenOfTypeAsList;
    }

    @NotNull
    @Override
    public List<PsiPuppetVarWrapper> getVarWrapperList() {
        // This is the same direct-children lookup as above, but for variable wrappers. It is
        // queried anew on each call, so it follows tree edits.
        @NotNull final List<PsiPuppetVarWrapper> childrenOfTypeAsList = PsiTreeUtil
                .getChildrenOfTypeAsList(this, PsiPuppetVarWrapper.class);
        if (childrenOfTypeAsList == null) {
            $$$reportNull$$$0(3);
        }
        return childrenOfTypeAsList;
    }

    @SuppressWarnings("all") private static void $$$reportNull$$$0(final int e) {
        @NotNull final String cannotBeNull = "@NotNull method %s.%s must not return null";
        @NotNull final String badArgument = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        @NotNull final Object[] args = new Object[e == 2 || e == 3 ? 2 : 3];
        switch (e) {
            case 2:
            case 3:
                args[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetQuotedTextImpl";
                break;
            default:
                args[0] = "visitor";
                break;
        }
        switch (e) {
            case 2:
                args[1] = "getInterpolatedBlockList";
                break;
            case 3:
                args[1] = "getVarWrapperList";
                break;
            default:
                args[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetQuotedTextImpl";
                break;
        }
        switch (e) {
            case 2:
            case 3:
                break;
            default:
                args[2] = "accept";
                break;
        }
        @NotNull final String msg = String.format(e == 2 || e == 3 ? cannotBeNull : badArgument, args);
        throw e == 2 || e == 3 ? new IllegalStateException(msg) : new IllegalArgumentException(msg);
    }
}
