/*
 * PSI node for the initializer part of a Thymeleaf variable declaration, wrapping a single EL
 * expression child. It routes Thymeleaf visitors to their dedicated callback and hands other
 * visitors to the base composite element.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVariableInitializer;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;

import org.jetbrains.annotations.NotNull;

public class ThymesVariableInitializerImpl extends ThymeleafPsiCompositeElementImpl implements ThymesVariableInitializer {

    public ThymesVariableInitializerImpl(final ASTNode node) {
        super(node);
    }

    public void accept(@NotNull ThymesVisitor visitor) {
        visitor.visitVariableInitializer(this);
    }

    /**
     * The instanceof check picks the typed overload for Thymeleaf visitors; plain platform
     * visitors keep the default composite-element behaviour.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof ThymesVisitor) {
            accept((ThymesVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @NotNull
    public ThymesElExpression getElExpression() {
        // The initializer is expected to always hold an EL expression child, so the non-null
        // lookup is used and no null case is passed on.
        ThymesElExpression result = findNotNullChildByClass(ThymesElExpression.class);
        return result;
    }

}
