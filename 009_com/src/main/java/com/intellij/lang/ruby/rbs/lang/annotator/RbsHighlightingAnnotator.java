/*
 * Adds a color-only highlight to identifier tokens of the RBS tree that sit directly inside a
 * variable-name node, giving them the Ruby identifier color. It implements DumbAware, so the
 * platform also runs it while indexes are being built.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlighter;

/**
 * Highlights identifiers used as variable names as Ruby identifiers.
 */
public class RbsHighlightingAnnotator implements Annotator, DumbAware {
    @Override
    public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
        IElementType elementType = PsiUtilCore.getElementType(element);
        // Both checks must hold: an identifier token whose direct parent is not a variable-name
        // node gets no annotation here.
        if (elementType == RbsElementTypesGenerated.RBS_TLIDENT
                && PsiUtilCore.getElementType(element.getParent()) == RbsElementTypesGenerated.RBS_VAR_NAME) {
            // A silent annotation carries no message or tooltip, only the text attributes
            // override.
            holder.newSilentAnnotation(HighlightSeverity.TEXT_ATTRIBUTES)
                  .textAttributes(RubyHighlighter.IDENTIFIER)
                  .create();
        }
    }
}
