package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportDefaultAssignmentStubImpl;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for {@code export default ...}: the exported element is a declaration (class, function) or an expression. Over a
 * stub, the exported element, the initializer reference and the type come from the stub.
 */
public class ES6ExportDefaultAssignmentImpl extends JSStubElementImpl<ES6ExportDefaultAssignmentStub> implements ES6ExportDefaultAssignment {
  public ES6ExportDefaultAssignmentImpl(final ASTNode node) {
    super(node);
  }

  public ES6ExportDefaultAssignmentImpl(final ES6ExportDefaultAssignmentStub stub) {
    super(stub, JSStubElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ExportDefaultAssignment(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /** The exported expression, or null when a declaration is exported. */
  @Nullable
  @Override
  public JSExpression getExpression() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSExpression) return (JSExpression)child;
    }
    return null;
  }

  /** The text of the exported reference ({@code export default foo}); null when something else is exported. */
  @Override
  public String getInitializerReference() {
    ES6ExportDefaultAssignmentStub stub = getGreenStub();
    if (stub != null) return stub.getInitializerReference();
    JSExpression expression = getExpression();
    return expression instanceof JSReferenceExpression ? expression.getText() : null;
  }

  /** The exported declaration or expression: the first stub child that is not the attribute list, else the first such element child. */
  @Nullable
  @Override
  public JSElement getStubSafeElement() {
    ES6ExportDefaultAssignmentStub stub = getGreenStub();
    if (stub != null) {
      for (Object child : stub.getChildrenStubs()) {
        PsiElement psi = ((StubElement<?>)child).getPsi();
        if (psi instanceof JSElement && !(psi instanceof JSAttributeList)) return (JSElement)psi;
      }
      return null;
    }
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSElement && !(child instanceof JSAttributeList)) return (JSElement)child;
    }
    return null;
  }

  /** The exported declaration when it has a name of its own ({@code export default class A {}}); null otherwise. */
  @Nullable
  @Override
  public JSNamedElement getNamedElement() {
    JSElement element = getStubSafeElement();
    return element instanceof JSNamedElement && !(element instanceof JSExpression) ? (JSNamedElement)element : null;
  }

  /** The type kept in the stub; otherwise the type of the exported declaration or expression. */
  @Nullable
  @Override
  public JSType getJSType() {
    ES6ExportDefaultAssignmentStub stub = getGreenStub();
    if (stub instanceof ES6ExportDefaultAssignmentStubImpl) {
      ES6ExportDefaultAssignmentStubImpl stubImpl = (ES6ExportDefaultAssignmentStubImpl)stub;
      String typeString = stubImpl.getTypeString();
      return typeString == null ? null : JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(this, stubImpl.isTypeStrict()));
    }
    JSElement element = getStubSafeElement();
    if (element instanceof JSExpression) return JSResolveUtil.getExpressionJSType((JSExpression)element);
    return element instanceof JSTypeInfoOwner ? ((JSTypeInfoOwner)element).getJSType() : null;
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /** An export default assignment declares no name of its own. */
  @Nullable
  @Override
  public String getName() {
    return null;
  }
}
