/*
 * Wraps a node that holds namespace definitions, building on PuppetFqnContainerMixin instead of
 * the expression base class. The generic accept routes Puppet visitors to visitFqnContainer and
 * others to the inherited accept, and getNamespaceDefinitionList collects the contained
 * definitions from the direct children on each call.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetFqnContainer;
import com.intellij.lang.puppet.psi.PsiPuppetNamespaceDefinition;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.lang.puppet.psi.mixins.PuppetFqnContainerMixin;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetFqnContainerImpl extends PuppetFqnContainerMixin implements PsiPuppetFqnContainer {
    public PsiPuppetFqnContainerImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiPuppetVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(0);
        }
        visitor.visitFqnContainer(this);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) {
            $$$reportNull$$$0(1);
        }
        // Puppet visitors reach visitFqnContainer through the typed overload above; all others
        // take the superclass path.
        if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor) visitor);
        else super.accept(visitor);
    }

    @Override
    @NotNull
    public List<PsiPuppetNamespaceDefinition> getNamespaceDefinitionList() {
        // Gathers only immediate PsiPuppetNamespaceDefinition children in source order, giving an
        // empty list when there are none.
        List<PsiPuppetNamespaceDefinition> list = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetNamespaceDefinition.class);
        if (list == null) {
            $$$reportNull$$$0(2);
        }
        return list;
    }

    private static void $$$reportNull$$$0(int i) {
        // Code 2 marks a null result from getNamespaceDefinitionList and uses two slots; codes 0
        // and 1 mark a null visitor and use three.
        Object[] objArr = new Object[i == 2 ? 2 : 3];
        switch (i) {
            case 2:
                objArr[0] = "com/intellij/lang/puppet/psi/impl/PsiPuppetFqnContainerImpl";
                break;
            default:
                objArr[0] = "visitor";
                break;
        }
        switch (i) {
            case 2:
                objArr[1] = "getNamespaceDefinitionList";
                break;
            default:
                objArr[1] = "com/intellij/lang/puppet/psi/impl/PsiPuppetFqnContainerImpl";
                break;
        }
        switch (i) {
            case 2:
                break;
            default:
                objArr[2] = "accept";
                break;
        }
        // For code 2 the text is "@NotNull method
        // …PsiPuppetFqnContainerImpl.getNamespaceDefinitionList must not return null".
        String format = String.format(i == 2 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null", objArr);
        // A null result becomes IllegalStateException and a null visitor IllegalArgumentException;
        // the method never returns normally.
        switch (i) {
            case 2:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
