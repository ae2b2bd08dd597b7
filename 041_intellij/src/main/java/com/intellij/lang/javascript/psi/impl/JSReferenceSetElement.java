package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * One dotted segment of a {@link JSReferenceSet}: a reference to the name written in that segment.
 */
public abstract class JSReferenceSetElement extends PsiPolyVariantReferenceBase<PsiElement> {
  @NotNull
  protected final JSReferenceSet mySet;
  @NotNull
  protected final String myCanonicalText;

  protected JSReferenceSetElement(@NotNull JSReferenceSet set, @NotNull String text, @NotNull TextRange range) {
    super(set.getElement(), range, set.isSoft());
    mySet = set;
    myCanonicalText = text;
  }

  /** The name of this segment qualified by the segments before it. */
  @NotNull
  public abstract JSQualifiedName getQualifiedName();

  protected abstract ResolveResult[] doResolve();

  /** Offers the declarations visible at the element to the processor. */
  public abstract void processLocalVariants(SinkResolveProcessor<?> processor);

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return doResolve();
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myCanonicalText;
  }

  /** The first segment of the set, the one that is not qualified by another. */
  public boolean isPrimary() {
    PsiReference[] references = mySet.getReferences();
    return references != null && references.length > 0 && references[0] == this;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    for (ResolveResult result : multiResolve(false)) {
      PsiElement target = result.getElement();
      if (target == element || target != null && target.isEquivalentTo(element)) return true;
    }
    return false;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return handleContentChange(getElement(), getRangeInElement(), newElementName);
  }

  /** Writes the new text in place of the range of the element's text. */
  protected static PsiElement handleContentChange(@NotNull PsiElement element, @NotNull TextRange range, @NotNull String newContent) {
    String text = element.getText();
    TextRange valueRange = ElementManipulators.getValueTextRange(element);
    String value = text.substring(valueRange.getStartOffset(), range.getStartOffset()) + newContent + text.substring(range.getEndOffset(), valueRange.getEndOffset());
    PsiElement changed = ElementManipulators.handleContentChange(element, value);
    return changed != null ? changed : element;
  }
}
