/*
 * PSI node for a local variable declaration with an initializer inside a Thymeleaf expression. It
 * sits in the tree with exactly one variable-name child and one initializer child, and exposes
 * both. Visitors are dispatched to the Thymeleaf-specific callback when possible and to the
 * superclass handling otherwise.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.thymeleaf.lang.psi.ThymesLocalVariableName;
import com.intellij.thymeleaf.lang.psi.ThymesVariableInitExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVariableInitializer;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;

import org.jetbrains.annotations.NotNull;

public class ThymesVariableInitExpressionImpl extends ThymeleafLocalVariableImpl implements ThymesVariableInitExpression {

    public ThymesVariableInitExpressionImpl(final ASTNode node) {
        super(node);
    }

    public void accept(@NotNull ThymesVisitor visitor) {
        visitor.visitVariableInitExpression(this);
    }

    /**
     * Thymeleaf visitors get the typed callback through the overload above. Any other visitor
     * falls through to the superclass handling, so generic tree walks still reach this node.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof ThymesVisitor) {
            accept((ThymesVisitor) visitor);
        } else {
            super.accept(visitor);
        }
    }

    @NotNull
    public ThymesLocalVariableName getLocalVariableName() {
        // Uses the non-null lookup because the parsed structure is expected to always contain a
        // name child here; callers never receive null.
        ThymesLocalVariableName result = findNotNullChildByClass(ThymesLocalVariableName.class);
        return result;
    }

    @NotNull
    public ThymesVariableInitializer getVariableInitializer() {
        // The initializer child is likewise required by the tree shape, so it is fetched with the
        // non-null lookup instead of being checked by callers.
        ThymesVariableInitializer result = findNotNullChildByClass(ThymesVariableInitializer.class);
        return result;
    }

}
