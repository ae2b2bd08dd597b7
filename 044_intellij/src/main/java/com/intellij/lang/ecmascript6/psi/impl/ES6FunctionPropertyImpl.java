/*
 * PSI element for a function that stands as a property, built either from an AST node or from a
 * stub. The function is its own initializer, and it reports no value, type, initializer reference,
 * object literal or indexing data. Namespace, access type and context come from the stub when one
 * exists, otherwise from the data that JSPropertyImpl caches for the element, and the qualified
 * name is built from that namespace.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FunctionPropertyImpl extends JSFunctionBaseImpl<ES6FunctionPropertyStub> implements ES6FunctionProperty {
  public ES6FunctionPropertyImpl(ASTNode node) {
    super(node);
  }

  public ES6FunctionPropertyImpl(ES6FunctionPropertyStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Nullable
  public JSExpression tryGetComputedPropertyName() {
    ASTNode node = getNode();
    // The search for a bracketed name is shared with ES6PropertyImpl; when it finds no node the
    // result is null.
    ASTNode nameNode = ES6PropertyImpl.tryGetComputedPropertyName(node);
    return nameNode != null ? (JSExpression) nameNode.getPsi() : null;
  }

  @Override
  public ASTNode findNameIdentifier() {
    // The name is searched among PROPERTY_NAMES tokens, so keyword names such as `get` or `static`
    // are found too.
    return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  @Override
  protected ASTNode createNameIdentifier(String name) {
    // Renaming builds the new name token through JSChangeUtil.
    return JSChangeUtil.createNameIdentifier(getProject(), name);
  }

  @Nullable
  @Override
  public JSExpression getValue() {
    return null;
  }

  @Nullable
  @Override
  public String getInitializerReference() {
    return null;
  }

  @Nullable
  @Override
  public ES6FunctionProperty tryGetFunctionInitializer() {
    // The property is itself the function, so it returns itself rather than a separate
    // initializer.
    return this;
  }

  @Nullable
  @Override
  public JSObjectLiteralExpression getObjectLiteralExpressionInitializer() {
    return null;
  }

  @Nullable
  @Override
  public JSType getType() {
    return null;
  }

  @Nullable
  @Override
  public JSElementIndexingData getIndexingData() {
    return null;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    // Each getter below reads the stub first, which avoids computing the cached data from the
    // tree.
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) return stub.getNamespace();

    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.getQualifiedName();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();

    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.isExplicitlyDeclared();
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final ES6FunctionPropertyStub stub = getStub();
    if (stub != null) {
      return stub.getAccessType();
    }

    return JSPropertyImpl.getCachedData(this).myAccessType;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) {
      return stub.getJSContext();
    }

    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.getJSContext();
  }

  @Override
  public String getQualifiedName() {
    // The name is built from getNamespace, so it follows the stub whenever one is present.
    return JSQualifiedNameImpl.buildFromNamespaceAndName(this);
  }
}
