/*
 * Base for import and export specifiers that act as their own reference. The reference range
 * covers the identifier child, or the whole element when there is none, and the canonical text is
 * that slice of the element text. Resolution is left to subclasses. A direct rename is refused.
 * bindToElement instead swaps the identifier token for the target's name.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPolyVariantReferenceBase;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ES6ImportExportSpecifierBase extends JSPolyVariantReferenceBase implements BindablePsiReference {
  public ES6ImportExportSpecifierBase(final ASTNode node) {
    super(node);
  }

  @Nullable
  protected ASTNode getReferenceElement() {
    // Takes the first child whose token type is in IDENTIFIER_NAMES, or null when there is none.
    return getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }

  @Override
  public TextRange getRangeInElement() {
    ASTNode referenceElement = getReferenceElement();
    final int start,length;

    if (referenceElement != null) {
      // Offsets are turned relative to this element: an identifier at 120 with length 3 inside an
      // element starting at 112 gives start 8 and the range 8..11.
      start = referenceElement.getTextRange().getStartOffset() - getNode().getStartOffset();
      length = referenceElement.getTextLength();
    } else {
      // With no identifier child, the reference spans the whole element.
      start = 0;
      length = getTextLength();
    }

    return new TextRange(start, start + length);
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    TextRange rangeInElement = getRangeInElement();
    // For the range 8..11, this returns the characters at positions 8 to 10 of the element text.
    String r = getText().substring(rangeInElement.getStartOffset(), rangeInElement.getEndOffset());
    return r;
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    // Always throws, so name changes reach this element only through bindToElement.
    throw new IncorrectOperationException("Unexpected rename request");
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    // A target without a name leaves the element unchanged.
    if (!(element instanceof JSNamedElement)) return this;

    String newName = ((JSNamedElement)element).getName();
    ASTNode nameIdentifier = getReferenceElement();

    // The tree is edited only when both names exist and differ.
    if (newName != null && nameIdentifier != null && !newName.equals(nameIdentifier.getText())) {
      // The replacement identifier is built in this element's language dialect.
      ASTNode newElement = JSChangeUtil.createNameIdentifier(getProject(), newName, DialectDetector.languageDialectOfElement(this));
      getNode().replaceChild(nameIdentifier, newElement);
    }

    return this;
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
