/*
 * Backs the PSI node for a resource's argument list and exposes its plain arguments and its hash
 * arguments as two separate lists of direct children. Neither getter caches, so each call re-reads
 * the current tree and reflects edits made since the last call. Visitor dispatch sends Puppet
 * visitors to visitResourceArgumentsList and all others to the composite base class. A null
 * visitor or a null getter result ends in $$$reportNull$$$0, which throws.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetArgument;
import com.intellij.lang.puppet.psi.PsiPuppetHashArgument;
import com.intellij.lang.puppet.psi.PsiPuppetResourceArgumentsList;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of puppet resource arguments list element.
 * <p>
 * Supported features:
 * 1. Get list of arguments.
 * 2. Get list of hash arguments.
 *
 * @see PsiPuppetResourceArgumentsList
 */
public class PsiPuppetResourceArgumentsListImpl extends PuppetCompositePsiElementBase
        implements PsiPuppetResourceArgumentsList {
    public PsiPuppetResourceArgumentsListImpl(final ASTNode node) {
        super(node);
    }

    /**
     * This is the typed dispatch target. A null visitor is rejected with code 0 before
     * visitResourceArgumentsList is called.
     */
    public void accept(@NotNull final PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitResourceArgumentsList(this);
    }

    /**
     * @param visitor psi element visitor.
     * @see PsiElementVisitor
     */
    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // The instanceof check decides between the Puppet callback and the base class handling, so
        // generic platform visitors still traverse this node.
        if (visitor instanceof PsiPuppetVisitor) {
            accept((PsiPuppetVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @NotNull
    @Override
    public List<PsiPuppetArgument> getArgumentList() {
        // Only direct children of type PsiPuppetArgument are collected, in tree order, and an
        // empty list is returned when the node holds none.
        @NotNull final List<PsiPuppetArgument> childrenOfTypeAsList = PsiTreeUtil
                .getChildrenOfTypeAsList(this, PsiPuppetArgument.class);
        if (childrenOfTypeAsList == null) {
            $$$reportNull$$$0(2);
        }
        return childrenOfTypeAsList;
    }

    @NotNull
    @Override
    public List<PsiPuppetHashArgument> getHashArgumentList() {
        // Hash arguments are gathered by a separate scan of the same direct children. Deeper
        // descendants are not searched.
        @NotNull final List<PsiPuppetHashArgument> childrenOfTypeAsList = PsiTreeUtil
                .getChildrenOfTypeAsList(this, PsiPuppetHashArgument.class);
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
                args[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetResourceArgumentsListImpl";
                break;
            default:
                args[0] = "visitor";
                break;
        }
        switch (e) {
            case 2:
                args[1] = "getArgumentList";
                break;
            case 3:
                args[1] = "getHashArgumentList";
                break;
            default:
                args[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetResourceArgumentsListImpl";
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
