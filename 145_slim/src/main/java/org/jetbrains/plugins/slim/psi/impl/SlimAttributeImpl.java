/*
 * Attribute PSI for Slim that gives `.class` and `#id` shorthand a real name: because their name
 * node is empty, the name is worked out from the first child token. getLocalName and getName both
 * go through patchName, and getReferences drops empty-range references only for these shorthand
 * attributes. accept adds Slim visitor dispatch before the usual XML attribute dispatch.
 */
package org.jetbrains.plugins.slim.psi.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;
import org.jetbrains.plugins.slim.psi.SlimVisitor;

public final class SlimAttributeImpl extends XmlAttributeImpl {

    @NotNull
    @Override
    public String getLocalName() {
        // patchName passes a null or empty name through unchanged when the first child is not a
        // shortcut token, so only a null reaches this check.
        String result = patchName(super.getLocalName());
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "org/jetbrains/plugins/slim/psi/impl/SlimAttributeImpl", "getLocalName"));
        }
        return result;
    }

    /**
     * Non-empty names are returned as they are. For `#main` the superclass name is empty and the
     * first child is ID_START, so the result is "id".
     */
    private String patchName(String name) {
        if (!StringUtil.isEmpty(name)) {
            return name;
        }
        PsiElement firstChild = getFirstChild();
        final ASTNode node = firstChild != null ? firstChild.getNode() : null;
        if (node != null) {
            if (node.getElementType() == SlimTokenTypes.CLASS_START) {
                return "class";
            } else if (node.getElementType() == SlimTokenTypes.ID_START) {
                return "id";
            }
        }
        return name;
    }

    @NotNull
    @Override
    public PsiReference[] getReferences(@NotNull PsiReferenceService.Hints hints) {
        PsiReference[] refs = super.getReferences(hints);
        PsiElement firstChild = getFirstChild();
        final ASTNode node = firstChild != null ? firstChild.getNode() : null;
        // Filtering applies only when the attribute starts with CLASS_START or ID_START; other
        // attributes keep every reference the superclass returned.
        if (node != null && (
                node.getElementType() == SlimTokenTypes.CLASS_START || node.getElementType() == SlimTokenTypes.ID_START)
                ) {
            List<PsiReference> cleanedRefs = Lists.newArrayList(
                    Collections2.filter(
                            Arrays.asList(refs),
                            new Predicate<PsiReference>() {
                                @Override
                                public boolean apply(PsiReference ref) {
                                    // Nulls and references whose range within the attribute has
                                    // zero length are removed.
                                    return ref != null && !ref.getRangeInElement().isEmpty();
                                }
                            }));
            refs = cleanedRefs.toArray(new PsiReference[cleanedRefs.size()]);
        }
        PsiReference[] references = refs;
        if (references == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "org/jetbrains/plugins/slim/psi/impl/SlimAttributeImpl", "getReferences"));
        }
        return references;
    }

    @NotNull
    @Override
    public String getName() {
        String result = patchName(super.getName());
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "org/jetbrains/plugins/slim/psi/impl/SlimAttributeImpl", "getName"));
        }
        return result;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // A SlimVisitor gets visitSlimAttribute first, and super.accept then still runs for every
        // visitor, so it also sees the XML attribute callbacks.
        if (visitor instanceof SlimVisitor) {
            ((SlimVisitor)visitor).visitSlimAttribute(this);
        }

        super.accept(visitor);
    }
}
