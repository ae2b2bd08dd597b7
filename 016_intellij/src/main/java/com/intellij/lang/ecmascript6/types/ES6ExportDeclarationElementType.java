package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.stubs.IStubElementType;

/**
 * The type of export declarations, which live in the stub tree (stub-based searches find them by
 * this type); token sets and checks find its instances by identity or by this class.
 */
public class ES6ExportDeclarationElementType extends IStubElementType<ES6ExportDeclarationStub, ES6ExportDeclaration> {
  public ES6ExportDeclarationElementType() {
    super("EXPORT_DECLARATION", JavascriptLanguage.INSTANCE);
  }

  /** The PSI of a node of this type, made from the node as the composite element types make theirs. */
  public ES6ExportDeclaration construct(ASTNode node) {
    return new ES6ExportDeclarationImpl(node);
  }
}
