// Stand-in for the host: the host's XML tag node.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class XmlTagImpl implements XmlTag, ASTNode {
  private final IElementType myType;

  public XmlTagImpl(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  public @NotNull IElementType getElementType() {
    return myType;
  }

  @Override
  public @NotNull String getText() {
    return "";
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public XmlElementDescriptor getDescriptor() {
    return null;
  }

  protected void cacheOneAttributeValue(String name, String value, Map<String, String> attributesValueMap) {
    attributesValueMap.put(name, value);
  }

  @Override
  public com.intellij.openapi.util.TextRange getTextRange() {
    return XmlTag.super.getTextRange();
  }

  @Override
  public int getStartOffsetInParent() {
    return XmlTag.super.getStartOffsetInParent();
  }
}
