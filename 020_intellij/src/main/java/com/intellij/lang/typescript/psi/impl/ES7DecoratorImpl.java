/*
 * PSI element for an ES7 decorator, which can be backed either by a parsed AST node or by a stub.
 * The name comes from the stub when one exists, so reading it does not need to load the AST.
 * Otherwise the name is the text of the first reference-expression child, unquoted and with
 * unicode escapes decoded. Renaming swaps that same child for a new identifier, and indexing data
 * is built by chaining every registered framework indexing handler.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSImplicitElementProviderImpl;
import com.intellij.lang.javascript.psi.stubs.ES7DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES7DecoratorImpl extends JSImplicitElementProviderImpl<ES7DecoratorStub> implements ES7Decorator {

  /**
   * Used when the element is created from a parsed tree.
   */
  public ES7DecoratorImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Used when the element is created from index stubs, with the element type fixed to
   * ES7_DECORATOR.
   */
  public ES7DecoratorImpl(final ES7DecoratorStub node) {
    super(node, JSStubElementTypes.ES7_DECORATOR);
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // The replacement identifier is built using the ECMAScript 6 dialect.
    ASTNode newNameElement = JSChangeUtil.createNameIdentifier(getProject(), name, JavaScriptSupportLoader.ECMA_SCRIPT_6);
    ASTNode nameIdentifier = findNameIdentifier();
    // With no reference child, nothing is changed, but the method still returns this element.
    if (nameIdentifier != null) {
      nameIdentifier.getTreeParent().replaceChild(nameIdentifier, newNameElement);
    }
    return this;
  }

  @Override
  public String getName() {
    // The stub path returns the name stored at indexing time, without touching the AST.
    ES7DecoratorStub stub = getStub();
    if (stub != null) {
      return stub.getName();
    }

    ASTNode node = findNameIdentifier();
    if (node != null) {
      // Surrounding quotes are removed first and escapes decoded after, so a node text of "\"x\""
      // yields x.
      return StringUtil.replaceUnicodeEscapeSequences(StringUtil.unquoteString(node.getText()));
    }

    return null;
  }

  @Override
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    // Only the first child of type REFERENCE_EXPRESSION is used, and it is both the name source
    // and the rename target.
    return getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Nullable
  @Override
  protected JSElementIndexingData calculateIndexingData() {
    JSElementIndexingDataImpl indexingData = null;
    // Each handler receives the previous handler's result and may extend or replace it; the result
    // stays null if there are no handlers or if all of them return null.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      indexingData = handler.processDecorator(this, indexingData);
    }
    return indexingData;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the decorator-specific callback; any other visitor falls back to
    // visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES7Decorator(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
