/*
 * Represents a TypeScript interface declaration as a tree element that is backed either by a stub
 * or by the parsed syntax tree. The name comes from the stub when one exists, and otherwise from
 * the name node located by findNameIdentifier. Lookups go through the body object type returned by
 * getBody: findFunctionByNameAndKind scans its type members and getMembers lists them.
 * getFunctions, getFields and findFieldByName report nothing. Class-only queries such as the
 * constructor and implemented interfaces answer null or empty.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInterfaceImpl extends TypeScriptClassBase<TypeScriptInterfaceStub> implements TypeScriptInterface {
  public TypeScriptInterfaceImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptInterfaceImpl(final TypeScriptInterfaceStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptInterface(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * Reading the stub avoids loading the syntax tree; otherwise the name node is cast to a
   * reference expression and its referenced name is returned, or null when there is no name node.
   */
  public String getName() {
    final TypeScriptInterfaceStub stub = getStub();
    if (stub != null) {
      return stub.getName();
    }

    ASTNode node = findNameIdentifier();
    if (node != null) {
      return ((JSReferenceExpression)node.getPsi()).getReferencedName();
    }
    return null;
  }

  /**
   * Points the element's offset at its name so navigation lands there, falling back to the element
   * start when no name node exists.
   */
  public int getTextOffset() {
    ASTNode node = findNameIdentifier();
    return node == null ? super.getTextOffset() : node.getStartOffset();
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final String oldName = getName();

    // An unchanged name returns early, so no tree edit happens.
    if (name.equals(oldName)) return this;

    ASTNode foundNode = findNameIdentifier();
    if (foundNode != null) {
      String qName = name;
      // A qualified name keeps its qualifier: with name node "a.b.Foo" (qualifier "a.b") and new
      // name "Bar", qName becomes "a.b.Bar", which is then parsed into a fresh expression that
      // replaces the old node.
      if (foundNode.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
        JSExpression qualifier = ((JSReferenceExpression)foundNode.getPsi()).getQualifier();
        if (qualifier != null) {
          qName = qualifier.getText() + "." + name;
        }
      }
      getNode().replaceChild(foundNode, JSChangeUtil.createExpressionFromText(getProject(), qName));
    }

    return this;
  }

  /**
   * Null when the declaration has no object-type body; getMembers and findFunctionByNameAndKind
   * both handle that case.
   */
  public TypeScriptObjectType getBody() {
    return getStubOrPsiChild(TypeScriptElementTypes.OBJECT_TYPE);
  }

  public boolean isInterface() {
    return true;
  }

  @NotNull
  public JSClass[] getSupers() {
    // Interfaces report their extended types through the inherited getSuperClasses.
    JSClass[] superClasses = getSuperClasses();
    return superClasses;
  }

  @Override
  public JSFunction[] getFunctions() {
    // Members are not exposed as functions or fields; callers reach them through getBody or
    // getMembers.
    return new JSFunction[0];
  }

  @Override
  public com.intellij.lang.javascript.psi.JSField[] getFields() {
    return new com.intellij.lang.javascript.psi.JSField[0];
  }

  public JSFunction findFunctionByName(String functionName) {
    return findFunctionByNameAndKind(functionName, JSFunction.FunctionKind.SIMPLE);
  }

  @Nullable
  @Override
  public JSFunction findFunctionByNameAndKind(String functionName, JSFunction.FunctionKind functionKind) {
    // Only plain functions can match, so a request for any other kind returns null without
    // scanning.
    if (functionKind != JSFunction.FunctionKind.SIMPLE) return null;
    TypeScriptObjectType body = getBody();
    if (body == null) return null;
    for (TypeScriptTypeMember member : body.getTypeMembers()) {
      // Returns the first function member whose name is equal; StringUtil.equals also treats two
      // null names as equal.
      if (member instanceof JSFunction && StringUtil.equals(((JSFunction)member).getName(), functionName)) {
        return (JSFunction)member;
      }
    }
    return null;
  }

  @Override
  public JSVariable findFieldByName(String varName) {
    return null;
  }

  @NotNull
  public JSClass[] getImplementedInterfaces() {
    return JSClass.EMPTY_ARRAY;
  }

  public boolean isDeprecated() {
    return false;
  }

  @Nullable
  public JSFunction getConstructor() {
    return null;
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Nullable
  public Icon getIcon(int flags) {
    return PlatformIcons.INTERFACE_ICON;
  }

  @NotNull
  public Iterable<? extends JSElement> getMembers() {
    TypeScriptObjectType body = getBody();
    // Without a body the result is an empty list rather than null, as @NotNull requires.
    return body != null ? ContainerUtil.list(body.getTypeMembers()) : Collections.<JSElement>emptyList();
  }

  @NotNull
  public ClassOrInterface isClassOrInterface() { return ClassOrInterface.INTERFACE; }
}
