/*
 * Backs the PSI node for a regular expression on top of the regexp mixin and adds only visitor
 * support. Puppet visitors are sent to visitRegexp, and other visitors are passed to the
 * superclass.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetRegexp;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetRegexpElementMixin;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of regexp psi element.
 *
 * @see PsiPuppetRegexp
 */
public class PsiPuppetRegexpImpl extends PuppetRegexpElementMixin implements PsiPuppetRegexp {
    public PsiPuppetRegexpImpl(final ASTNode node) {
        super(node);
    }

    /**
     * A null visitor fails here with code 0; otherwise the visitor is called back with this node
     * as a regexp.
     */
    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitRegexp(this);
    }

    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Routing by instanceof lets generic platform visitors walk this node without a cast
        // failure, while Puppet visitors get the typed callback.
        if (visitor instanceof PsiPuppetVisitor) {
            accept((PsiPuppetVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    /**
     * The code argument is ignored. Both null checks produce the same IllegalArgumentException,
     * naming parameter 'visitor' of com/intellij/lang/puppet/psi/impl/PsiPuppetRegexpImpl.accept.
     */
    @SuppressWarnings("all") private static void $$$reportNull$$$0(final int e) {
        @NotNull final String badArgument = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        @NotNull final Object[] args = new Object[3];
        args[0] = "visitor";
        args[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetRegexpImpl";
        args[2] = "accept";
        @NotNull final String msg = String.format(badArgument, args);
        throw new IllegalArgumentException(msg);
    }
}
