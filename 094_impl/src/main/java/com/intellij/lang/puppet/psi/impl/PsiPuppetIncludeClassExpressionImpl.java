/*
 * Represents a class include written as an expression. It can be built either from a stub with its
 * element type or from a parsed AST node, with the mixin superclass handling both. Puppet visitors
 * go to visitIncludeClassExpression and others to the superclass. The optional resource-like
 * declaration block is looked up among the direct children.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetIncludeClassExpression;
import com.intellij.lang.puppet.psi.PsiPuppetResourceLikeClassDeclarationBlock;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetIncludeClassExpressionMixin;
import com.intellij.lang.puppet.psi.stubs.impl.PuppetIncludeClassStatementStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetIncludeClassExpressionImpl extends PuppetIncludeClassExpressionMixin implements PsiPuppetIncludeClassExpression {
    /**
     * Stub-based construction lets the element exist from indexed stub data. It uses the same stub
     * class as the include statement element.
     */
    public PsiPuppetIncludeClassExpressionImpl(PuppetIncludeClassStatementStub stub, IStubElementType nodeType) {
        super(stub, nodeType);
    }

    /**
     * AST-based construction, used when the element comes from a parsed tree.
     */
    public PsiPuppetIncludeClassExpressionImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }

        visitor.visitIncludeClassExpression(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }

        // Plain platform visitors fall through to the mixin's generic accept.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Nullable
    @Override
    public PsiPuppetResourceLikeClassDeclarationBlock getResourceLikeClassDeclarationBlock() {
        // Returns the first direct child of that block type, or null when the include has no such
        // block. The result is passed on unchecked, which fits the Nullable contract.
        return PsiTreeUtil.getChildOfType(this, PsiPuppetResourceLikeClassDeclarationBlock.class);
    }

    /**
     * Only the visitor parameter is checked here, so the message is fixed and always an
     * IllegalArgumentException.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] objectArray = new Object[3];
        objectArray[0] = "visitor";
        objectArray[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetIncludeClassExpressionImpl";
        objectArray[2] = "accept";
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objectArray));
    }
}
