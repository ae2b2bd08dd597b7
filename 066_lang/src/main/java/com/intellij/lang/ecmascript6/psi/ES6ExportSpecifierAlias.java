package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An export alias that is also a qualified named element.
 */
public interface ES6ExportSpecifierAlias extends ES6ImportExportSpecifierAlias, JSQualifiedNamedElement {
  /** The name token after `as` (the last identifier or string token), or null. */
  @Nullable
  default PsiElement getNameIdentifier() {
    ASTNode last = getNode().getLastChildNode();
    while (last != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(last.getElementType())
           && !JSTokenTypes.STRING_LITERALS.contains(last.getElementType())) {
      last = last.getTreePrev();
    }
    return last != null ? last.getPsi() : null;
  }

  /** Whether the name after `as` is written as a string: export { x as "a b" }. */
  default boolean isStringName() {
    PsiElement nameIdentifier = getNameIdentifier();
    return nameIdentifier != null && JSTokenTypes.STRING_LITERALS.contains(nameIdentifier.getNode().getElementType());
  }
}
