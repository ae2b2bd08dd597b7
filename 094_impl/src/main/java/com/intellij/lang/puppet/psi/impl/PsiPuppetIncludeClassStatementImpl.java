/*
 * Represents a Puppet include statement. It builds on a mixin that takes either a stub with its
 * element type or an AST node, and that stub class is shared with the include class expression
 * element. Visitor handling follows the common pattern: reject null, send Puppet visitors to
 * visitIncludeClassStatement, and pass the rest to the mixin. getExpressionList gives the
 * expressions directly under the statement, and a private helper formats the null-check
 * exceptions.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetIncludeClassStatement;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetIncludeClassStatementMixin;
import com.intellij.lang.puppet.psi.stubs.impl.PuppetIncludeClassStatementStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetIncludeClassStatementImpl extends PuppetIncludeClassStatementMixin implements PsiPuppetIncludeClassStatement {
    /**
     * Creates the element from stub data and its element type, for use when no parsed tree is at
     * hand.
     */
    public PsiPuppetIncludeClassStatementImpl(PuppetIncludeClassStatementStub stub, IStubElementType nodeType) {
        super(stub, nodeType);
    }

    /**
     * Creates the element over an already parsed AST node.
     */
    public PsiPuppetIncludeClassStatementImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        // Gives Puppet visitors the concrete statement type so they can tell it apart from the
        // expression form.
        visitor.visitIncludeClassStatement(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }

        // A visitor that is not a PsiPuppetVisitor cannot call visitIncludeClassStatement, so the
        // mixin's generic accept handles it.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @NotNull
    @Override
    public List<PsiPuppetExpression> getExpressionList() {
        // Collects every direct PsiPuppetExpression child in order, which are the statement's
        // operands. The list is empty, not null, when there are none, and deeper descendants are
        // skipped.
        return PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetExpression.class);
    }

    /**
     * Selects the message by n. For example, n = 2 fills two slots with the class path and
     * getExpressionList and throws IllegalStateException. n = 0 or 1 fills three slots with
     * visitor, the class path and accept and throws IllegalArgumentException.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[n == 2 ? 2 : 3];
        switch (n) {
            default: {
                objectArray[0] = "visitor";
                break;
            }
            case 2: {
                objectArray[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetIncludeClassStatementImpl";
            }
        }
        switch (n) {
            default: {
                objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetIncludeClassStatementImpl";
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
