// Stand-in for the host: the reference from a tag name to its declaration.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TagNameReference implements PsiReference {
  protected final ASTNode myNameElement;
  protected final boolean myStartTagFlag;

  public TagNameReference(ASTNode nameElement, boolean startTagFlag) {
    myNameElement = nameElement;
    myStartTagFlag = startTagFlag;
  }

  @Override
  public @NotNull PsiElement getElement() {
    PsiElement tag = getTagElement();
    return tag != null ? tag : myNameElement.getPsi();
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return TextRange.from(myNameElement.getStartOffset() - getElement().getTextRange().getStartOffset(), myNameElement.getTextLength());
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }

  /** The name's token gives way to one of its type with the new name. */
  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) {
    ASTNode token = myNameElement.getLastChildNode() != null ? myNameElement.getLastChildNode() : myNameElement;
    token.getTreeParent().replaceChild(token, new com.intellij.psi.impl.source.tree.LeafElement(token.getElementType(), newElementName));
    return getElement();
  }

  /** References of one name node, of a start or an end tag, are one reference. */
  @Override
  public boolean equals(Object other) {
    return other instanceof TagNameReference && ((TagNameReference)other).myNameElement == myNameElement;
  }

  @Override
  public int hashCode() {
    return myNameElement.hashCode();
  }

  public @Nullable XmlTag getTagElement() {
    PsiElement parent = myNameElement.getTreeParent() != null ? myNameElement.getTreeParent().getPsi() : null;
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }
}
