package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript implementation of the element factory: a node of a composite or stub element type (or an export declaration) gets the element its
 * type constructs.
 */
public class JavaScriptElementFactory extends BasicJavaScriptElementFactory {
  @Override
  public @NotNull PsiElement createElement(@NotNull ASTNode node) {
    IElementType type = node.getElementType();
    if (type instanceof com.intellij.lang.javascript.psi.JSStubElementType<?, ?> stubType) return stubType.construct(node);
    if (type instanceof com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType exportType) return exportType.construct(node);
    return type instanceof JSCompositeElementType ? ((JSCompositeElementType)type).construct(node) : super.createElement(node);
  }
}
