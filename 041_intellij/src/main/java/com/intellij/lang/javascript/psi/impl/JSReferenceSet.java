/*
 * Splits a reference string found in a PSI element into dot-separated segments and creates one
 * PsiReference per non-blank segment, each at its offset in the element. The constructor parses
 * immediately when given text. update reparses only when the text or offset changed, and accepts
 * only quoted literals, unquoting them and shifting the offset past the opening quote. Subclasses
 * can change the separator and the per-segment reference through two protected hooks.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceSet {
  protected String myReferenceText;
  protected int myOffset;
  protected PsiReference[] myReferences;
  @NotNull
  final PsiElement element;
  private final boolean isSoft;
  protected boolean myOnlyDefaultPackage;
  @Nullable
  LocalQuickFixProvider myLocalQuickFixProvider;

  public JSReferenceSet(@NotNull PsiElement element) {
    this(element, true);
  }

  public JSReferenceSet(@NotNull PsiElement element, boolean isSoft) {
    this(element, null, 0, isSoft);
  }

  public JSReferenceSet(@NotNull PsiElement element, @Nullable String referenceText, int offset, boolean isSoft) {
    this.element = element;
    this.isSoft = isSoft;
    myReferenceText = referenceText;
    myOffset = offset;
    // The shorter constructors pass null text, so getReferences returns null until update is
    // called.
    myReferences = referenceText != null ? reparse(referenceText, offset) : null;
  }

  /**
   * Returns reference element.
   */
  @NotNull
  public PsiElement getElement() {
    return element;
  }

  public PsiReference[] getReferences() {
    return myReferences;
  }

  public void update(String referenceText, int offset){
    // Same text and offset with an existing array keeps the cached references; the first update
    // after a null-text construction always parses.
    if(myReferences != null && myReferenceText != null && myReferenceText.equals(referenceText) && myOffset == offset) return;

    myReferenceText = referenceText;
    myOffset = offset;
    // only quoted string literals yield references
    myReferences = (StringUtil.startsWithChar(referenceText, '\"') || StringUtil.startsWithChar(referenceText, '\''))
                   ? reparse(JSStringUtil.unquoteAndUnescapeStringLiteralValue(referenceText), offset + 1)
                   : PsiReference.EMPTY_ARRAY;
  }
  protected PsiReference[] reparse(@NotNull String referenceText, int offset) {
    List<PsiReference> referencesList = new ArrayList<PsiReference>(1);

    int curPos = 0;
    // Example: "a.b" at offset 1 adds "a" at offset 1, sets curPos to 2, then finds no further dot
    // and leaves "b" to the tail handling below.
    for(int nextPos = findSeparatorPosition(referenceText, curPos); nextPos != -1;nextPos = findSeparatorPosition(referenceText, curPos)){
      // Trimming drops surrounding spaces from the segment text, but the offset stays at curPos
      // rather than the first non-space character.
      String refText = referenceText.substring(curPos, nextPos).trim();
      if (refText.length() > 0){
        referencesList.add(createTextReference(refText, offset + curPos));
      }
      curPos = nextPos + 1;
    }

    int textLen = referenceText.length();
    String lastPart = referenceText.substring(curPos,textLen);
    String refText = lastPart.trim();
    if (refText.length() > 0){
      int howMuchSpace = 0;
      while(howMuchSpace < lastPart.length() && Character.isWhitespace(lastPart.charAt(howMuchSpace))) ++howMuchSpace;
      referencesList.add(createTextReference(refText, offset + curPos + howMuchSpace));
    }

    // Blank text, or text made only of dots and spaces, returns the shared empty array.
    return referencesList.size() > 0
        ? referencesList.toArray(PsiReference.EMPTY_ARRAY)
        : PsiReference.EMPTY_ARRAY;
  }

  protected JSReferenceSetElement createTextReference(String refText, int offset) {
    return new JSTextReference(this, refText, offset);
  }

  protected int findSeparatorPosition(String psiReferenceText, int startPos) {
    // Text that still starts and ends with a quote reports no separator, so reparse treats all of
    // it as one reference.
    if (StringUtil.isQuotedString(psiReferenceText)) return -1;
    return psiReferenceText.indexOf('.', startPos);
  }


  public boolean isSoft() {
    return isSoft;
  }

  public void setLocalQuickFixProvider(@Nullable final LocalQuickFixProvider localQuickFixProvider) {
    myLocalQuickFixProvider = localQuickFixProvider;
  }
}
