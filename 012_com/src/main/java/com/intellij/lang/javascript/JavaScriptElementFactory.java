package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript implementation of the element factory: a node of a composite or stub element type (or an export declaration) gets the element its
 * type constructs; an attribute value of an XML literal is a JSX attribute value.
 */
public class JavaScriptElementFactory extends BasicJavaScriptElementFactory {
  @Override
  public @NotNull PsiElement createElement(@NotNull ASTNode node) {
    IElementType type = node.getElementType();
    if (type instanceof com.intellij.lang.javascript.psi.JSStubElementType<?, ?> stubType) return stubType.construct(node);
    if (type instanceof com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType exportType) return exportType.construct(node);
    // An attribute value of an XML literal (a JSX tag) is the host's XML value node of its own, bound to this node by the tree.
    if (type == com.intellij.psi.xml.XmlElementType.XML_ATTRIBUTE_VALUE) return new com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl();
    return type instanceof JSCompositeElementType ? ((JSCompositeElementType)type).construct(node) : super.createElement(node);
  }
}
