/*
 * Supplies the reference behaviour shared by ES6 import and export specifiers, where the element
 * is its own reference. The referenced name is the first child token in the ES6 identifier set,
 * and that token gives the text range and canonical text. Renaming through the reference is
 * refused, but binding to a named element rewrites that identifier token in place.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPolyVariantReferenceBase;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection HardCodedStringLiteral
 */
public abstract class ES6ImportExportSpecifierBase extends JSPolyVariantReferenceBase {

  public ES6ImportExportSpecifierBase(final ASTNode node) {
    super(node);
  }

  @Nullable
  private ASTNode getReferenceElement() {
    // Returns the first matching child or null; the range, canonical text and rebinding all depend
    // on this one lookup.
    return getNode().findChildByType(JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET);
  }

  public TextRange getRangeInElement() {
    final ASTNode nameIdentifier = getReferenceElement();
    int startOffset = 0;
    int length;
    if (nameIdentifier != null) {
      // Converts to an element-relative offset: an identifier at absolute offset 120 in an element
      // starting at 114 gives start 6, and a length of 3 gives the range 6..9.
      startOffset = nameIdentifier.getTextRange().getStartOffset() - getNode().getStartOffset();
      length = nameIdentifier.getTextLength();
    }
    else {
      // With no identifier token the range falls back to the whole element text, starting at 0.
      length = getTextLength();
    }

    return new TextRange(startOffset, startOffset + length);
  }

  @NotNull
  public String getCanonicalText() {
    final TextRange range = getRangeInElement();
    // The range is relative to this element, so it indexes straight into this element's own text.
    return getText().substring(range.getStartOffset(), range.getEndOffset());
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  public PsiElement getElement() {
    return this;
  }

  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    // Name changes reach this reference only through bindToElement.
    throw new IncorrectOperationException("Unexpected rename request");
  }

  @Override
  public PsiElement bindToElement(final @NotNull PsiElement element) throws IncorrectOperationException {
    // A target that is not a named element leaves the tree untouched.
    if (!(element instanceof JSNamedElement)) {
      return this;
    }
    String newName = ((JSNamedElement)element).getName();
    final ASTNode nameIdentifier = getReferenceElement();
    // The tree is edited only when both names exist and differ, which avoids replacing a token
    // with an identical one.
    if (newName != null && nameIdentifier != null && !newName.equals(nameIdentifier.getText())) {
      ASTNode newNameIdentifier = JSChangeUtil.createNameIdentifier(getProject(), newName);
      getNode().replaceChild(nameIdentifier, newNameIdentifier);
    }
    return this;
  }
}
