/*
 * Defines the AspectJ live-template context, which applies in AspectJ files only at offsets that
 * are not inside a code block.
 */
package com.intellij.lang.aspectj;

import com.intellij.codeInsight.template.FileTypeBasedContextType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class AspectJTemplateContextType extends FileTypeBasedContextType {
    public AspectJTemplateContextType() {
        // ASPECTJ is the context id and AspectJ its display name.
        super("ASPECTJ", "AspectJ", AspectJFileType.INSTANCE);
    }

    @Override
    public boolean isInContext(@NotNull PsiFile file, int offset) {
        return super.isInContext(file, offset)
                && PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiCodeBlock.class, false) == null;
    }
}
