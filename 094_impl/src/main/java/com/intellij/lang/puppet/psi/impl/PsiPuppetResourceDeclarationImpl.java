/*
 * Backs the PSI node for a resource declaration on top of the resource declaration mixin, giving
 * typed access to its expression and its braced contents block. Each getter finds the first direct
 * child of the wanted type with PsiTreeUtil.getChildOfType and passes it through the inherited
 * notNullChild before returning it. Visitors are dispatched through two accept overloads, and
 * $$$reportNull$$$0 turns a null visitor or a null getter result into an exception.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetBracedResourceByClassnameContentsBlock;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetResourceDeclaration;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetResourceDeclarationMixin;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of resource declaration element.
 *
 * @see PsiPuppetResourceDeclaration
 */
public class PsiPuppetResourceDeclarationImpl extends PuppetResourceDeclarationMixin
        implements PsiPuppetResourceDeclaration {
    public PsiPuppetResourceDeclarationImpl(final ASTNode node) {
        super(node);
    }

    /**
     * A null visitor fails with code 0; otherwise the visitor receives this node as a resource
     * declaration.
     */
    public void accept(@NotNull final PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitResourceDeclaration(this);
    }

    @Override
    public void accept(@NotNull final PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Puppet visitors get visitResourceDeclaration, and any other visitor falls back to the
        // mixin's accept, so generic tree walks still reach this node.
        if (visitor instanceof PsiPuppetVisitor) {
            accept((PsiPuppetVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @NotNull
    @Override
    public PsiPuppetBracedResourceByClassnameContentsBlock getBracedResourceByClassnameContentsBlock() {
        // getChildOfType returns the first direct child of that class, or null when there is none.
        // The notNullChild wrapper stands between that lookup and this getter's @NotNull contract.
        @NotNull final PsiPuppetBracedResourceByClassnameContentsBlock
                notNullChild =
                notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetBracedResourceByClassnameContentsBlock.class));
        if (notNullChild == null) {
            $$$reportNull$$$0(2);
        }
        return notNullChild;
    }

    @NotNull
    @Override
    public PsiPuppetExpression getExpression() {
        // Only the first direct PsiPuppetExpression child is taken, so a declaration holding
        // several expressions yields the earliest one in tree order.
        @NotNull final PsiPuppetExpression notNullChild =
                notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class));
        if (notNullChild == null) {
            $$$reportNull$$$0(3);
        }
        return notNullChild;
    }

    @SuppressWarnings("all") private static void $$$reportNull$$$0(final int e) {
        @NotNull final String cannotBeNull = "@NotNull method %s.%s must not return null";
        @NotNull final String badArgument = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        @NotNull final Object[] args = new Object[e == 2 || e == 3 ? 2 : 3];
        switch (e) {
            case 2:
            case 3:
                args[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetResourceDeclarationImpl";
                break;
            default:
                args[0] = "visitor";
                break;
        }
        switch (e) {
            case 2:
                args[1] = "getBracedResourceByClassnameContentsBlock";
                break;
            case 3:
                args[1] = "getExpression";
                break;
            default:
                args[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetResourceDeclarationImpl";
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
