/*
 * Specializes the any-name wrapper node for regular names and changes only visitor dispatch.
 * Puppet visitors receive visitRegularNameWrapper, while any other visitor goes to the parent
 * wrapper's accept.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetRegularNameWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of regular name wrapper element.
 *
 * @see PsiPuppetRegularNameWrapper
 */
public class PsiPuppetRegularNameWrapperImpl extends PsiPuppetAnyNameWrapperImpl
        implements PsiPuppetRegularNameWrapper {
    public PsiPuppetRegularNameWrapperImpl(
            final ASTNode node) {
        super(node);
    }

    /**
     * As an override, this makes a Puppet visitor see the node through visitRegularNameWrapper
     * rather than any inherited typed callback. A null visitor fails with code 0 first.
     */
    @Override
    public void accept(
            @NotNull final PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);

        }
        visitor.visitRegularNameWrapper(this);
    }

    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Non-Puppet visitors are deferred to the parent wrapper class, so this subclass only
        // alters behaviour for Puppet visitors.
        if (visitor instanceof PsiPuppetVisitor) {
            accept((PsiPuppetVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @SuppressWarnings("all") private static void $$$reportNull$$$0(final int e) {
        @NotNull final String badArgument = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        @NotNull final Object[] args = new Object[3];
        args[0] = "visitor";
        args[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetRegularNameWrapperImpl";
        args[2] = "accept";
        @NotNull final String msg = String.format(badArgument, args);
        throw new IllegalArgumentException(msg);
    }
}
