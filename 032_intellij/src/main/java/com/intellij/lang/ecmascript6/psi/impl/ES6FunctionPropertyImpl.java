/*
 * PSI element for a function written as a property, such as a method shorthand. It finds its name
 * by scanning its children up to the parameter list, and getName and getNameIdentifier both build
 * on that scan. It serves as its own function initializer and reports no value expression, type or
 * indexing data. Namespace, access type and JS context come from the stub when one exists, and
 * otherwise from the cached property data in JSPropertyImpl. The qualified name is built from that
 * namespace and the name.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FunctionPropertyImpl extends JSFunctionBaseImpl<ES6FunctionPropertyStub> implements ES6FunctionProperty {
  public ES6FunctionPropertyImpl(ASTNode node) {
    super(node);
  }

  /**
   * Unlike some sibling elements, the stub constructor takes its element type from the caller.
   */
  public ES6FunctionPropertyImpl(ES6FunctionPropertyStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated function-property hook; all other visitors use the
    // function base dispatch.
    if(visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6FunctionProperty(this);
    } else {
      super.accept(visitor);
    }
  }

  @Nullable
  public ES6ComputedName getComputedPropertyName() {
    // This is the bracketed computed-name child when one exists, and null otherwise.
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  public ASTNode findNameIdentifier() {
    // The name is the last child whose token type is in PROPERTY_NAMES before the parameters: get, set, async or * may
    // stand before it, and each may be a name itself ({ get() {} }).
    ASTNode name = null;
    // The scan stops at the parameter list or the type parameter list, so parameter tokens are
    // never taken as the name. The last match wins: in `get foo()`, `get` is found first and then
    // replaced by `foo`, while `get()` keeps `get`. The result is null when no child before the
    // parameters qualifies.
    for (ASTNode child = getNode().getFirstChildNode(); child != null && !(child.getPsi() instanceof JSParameterList) &&
                                                        child.getElementType() != JSElementTypes.TYPE_PARAMETER_LIST; child = child.getTreeNext()) {
      if (JSKeywordSets.PROPERTY_NAMES.contains(child.getElementType())) name = child;
    }
    return name;
  }

  /** The property name as written, a string name unquoted. */
  @Override
  public String getName() {
    ASTNode name = findNameIdentifier();
    if (name == null) return null;
    // String-literal names are unquoted, so `'a b'` gives a b; identifiers and other name tokens
    // are returned as written.
    return JSTokenTypes.STRING_LITERALS.contains(name.getElementType()) ? StringUtil.unquoteString(name.getText()) : name.getText();
  }

  @Override
  public PsiElement getNameIdentifier() {
    ASTNode name = findNameIdentifier();
    // This is null when the scan finds no name.
    return name != null ? name.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getValue() {
    // The property has no separate value expression, because the function itself is its value (see
    // tryGetFunctionInitializer).
    return null;
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    return null;
  }

  @Nullable
  @Override
  public ES6FunctionProperty tryGetFunctionInitializer() {
    // The property's value is this function, so the element returns itself.
    return this;
  }

  @Nullable
  @Override
  public JSObjectLiteralExpression getObjectLiteralExpressionInitializer() {
    return null;
  }

  @Nullable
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
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) {
      return stub.getNamespace();
    }
    // With no stub, the namespace comes from the cached data shared with ordinary properties, so
    // the answer matches what the stub would store.
    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.getQualifiedName();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }
    // This is the same cached namespace data, read for whether the namespace was written
    // explicitly.
    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.isExplicitlyDeclared();
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    ES6FunctionPropertyStub stub = getStub();
    if (stub != null) {
      return stub.getAccessType();
    }
    // The access type comes from the same cached property data when no stub exists.
    return JSPropertyImpl.getCachedData(this).myAccessType;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    ES6FunctionPropertyStub stub = getStub();

    if(stub != null) {
      return stub.getJSContext();
    }

    return JSPropertyImpl.getCachedData(this).mySymbolNamespace.getJSContext();
  }

  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    // The namespace is built from this element on every call and is never read from the stub.
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  public String getQualifiedName() {
    // This joins the namespace with the name from getName.
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  public boolean isShorthanded() {
    // A function property is never reported as shorthand.
    return false;
  }

  @Nullable
  public PsiPolyVariantReference getPropertyNameReference() {
    return null;
  }
}
