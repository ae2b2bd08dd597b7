package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The base of class-like declarations: members, functions by name and their processing in resolve. */
public abstract class JSClassBase<T extends StubElement> extends JSStubElementImpl<T> implements JSClass<T> {
  protected JSClassBase(@NotNull ASTNode node) {
    super(node);
  }

  protected JSClassBase(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  protected JSClassBase(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType type) {
    super(stub, type);
  }

  /** The node of the class's name (the parser makes it a reference expression), or null for an anonymous class. */
  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(com.intellij.lang.javascript.JSElementTypes.REFERENCE_EXPRESSION);
  }

  /** The node of the name of the class-like declaration of that node, or null. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    if (psi instanceof JSClassBase) return ((JSClassBase<?>)psi).findNameIdentifier();
    PsiElement name = psi instanceof com.intellij.psi.PsiNameIdentifierOwner ? ((com.intellij.psi.PsiNameIdentifierOwner)psi).getNameIdentifier() : null;
    return name != null ? name.getNode() : null;
  }

  /** The functions and variables declared in the body; a var statement gives its variables. */
  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    List<JSElement> members = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (child instanceof JSVarStatement) {
        members.addAll(Arrays.asList(((JSVarStatement)child).getVariables()));
      }
      else if (child instanceof JSFunction || child instanceof JSVariable) {
        members.add((JSElement)child);
      }
    }
    return members;
  }

  /**
   * The member functions by name: a value is the function itself, or an array of the functions
   * when several share the name (overloads, a getter with its setter).
   */
  @NotNull
  protected Map<String, Object> getFunctionsMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (JSElement member : getMembers()) {
      if (!(member instanceof JSFunction)) continue;
      JSFunction function = (JSFunction)member;
      String name = function.getName();
      Object old = map.get(name);
      if (old == null) {
        map.put(name, function);
      }
      else if (old instanceof JSFunction) {
        map.put(name, new JSFunction[]{(JSFunction)old, function});
      }
      else {
        JSFunction[] functions = (JSFunction[])old;
        JSFunction[] grown = Arrays.copyOf(functions, functions.length + 1);
        grown[functions.length] = function;
        map.put(name, grown);
      }
    }
    return map;
  }

  @Nullable
  @Override
  public JSFunction findFunctionByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind) {
    Object o = getFunctionsMap().get(name);
    JSFunction[] functions = o instanceof JSFunction ? new JSFunction[]{(JSFunction)o} : o instanceof JSFunction[] ? (JSFunction[])o : new JSFunction[0];
    for (JSFunction function : functions) {
      if (kind == null || function.getKind() == kind) return function;
    }
    return null;
  }

  /** The functions with the name, of the kind (a null kind matches every kind). */
  @Override
  public JSFunction @NotNull [] findFunctionsByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind) {
    Object o = getFunctionsMap().get(name);
    JSFunction[] functions = o instanceof JSFunction ? new JSFunction[]{(JSFunction)o} : o instanceof JSFunction[] ? (JSFunction[])o : new JSFunction[0];
    List<JSFunction> result = new ArrayList<>();
    for (JSFunction function : functions) {
      if (kind == null || function.getKind() == kind) result.add(function);
    }
    return result.toArray(new JSFunction[0]);
  }

  /** The classes the extends list names. */
  @Override
  public JSClass[] getSuperClasses() {
    JSReferenceList list = getExtendsList();
    return list != null ? list.getReferencedClasses() : JSClass.EMPTY_ARRAY;
  }

  /** The classes the implements list names. */
  @Override
  public JSClass[] getImplementedInterfaces() {
    JSReferenceList list = getImplementsList();
    return list != null ? list.getReferencedClasses() : JSClass.EMPTY_ARRAY;
  }

  /** The super classes, then the implemented interfaces. */
  @Override
  public JSClass @NotNull [] getSupers() {
    JSClass[] superClasses = getSuperClasses();
    JSClass[] interfaces = getImplementedInterfaces();
    JSClass[] supers = Arrays.copyOf(superClasses, superClasses.length + interfaces.length);
    System.arraycopy(interfaces, 0, supers, superClasses.length, interfaces.length);
    return supers;
  }

  @Nullable
  @Override
  public JSReferenceList getExtendsList() {
    return getStubOrPsiChild(JSStubElementTypes.DEFAULT_EXTENDS_LIST);
  }

  @Nullable
  @Override
  public JSReferenceList getImplementsList() {
    return getStubOrPsiChild(JSStubElementTypes.IMPLEMENTS_LIST);
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /** The first member function that is a constructor, or null. */
  @Nullable
  @Override
  public JSFunction getConstructor() {
    for (JSFunction function : getFunctions()) {
      if (function.isConstructor()) return function;
    }
    return null;
  }

  /** Declared as {@code export default class ...}: the attribute list holds the default keyword. */
  @Override
  public boolean isExportedWithDefault() {
    JSAttributeList list = getAttributeList();
    return list != null && list.getNode().findChildByType(JSTokenTypes.DEFAULT_KEYWORD) != null;
  }

  /** The stub's name, else the text of the name node. */
  @Override
  public String getName() {
    JSQualifiedObjectStubBase<?> stub = getQualifiedStub();
    if (stub != null) return stub.getName();
    ASTNode name = findNameIdentifier();
    return name != null ? name.getText() : null;
  }

  @Override
  public int getTextOffset() {
    ASTNode node = findNameIdentifier();
    return node == null ? super.getTextOffset() : node.getStartOffset();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    if (name.equals(getName())) return this;
    ASTNode foundNode = findNameIdentifier();
    if (foundNode != null) {
      getNode().replaceChild(foundNode, JSChangeUtil.createExpressionFromText(getProject(), name));
    }
    return this;
  }

  /** The namespace the stub keeps; a class read from the tree is taken as declared at the top. */
  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    JSQualifiedObjectStubBase<?> stub = getQualifiedStub();
    return stub != null ? stub.getNamespace() : null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    JSQualifiedObjectStubBase<?> stub = getQualifiedStub();
    return stub != null && stub.isNamespaceExplicitlyDeclared();
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.createNamespace(getNamespace(), getJSContext(), this, isNamespaceExplicitlyDeclared());
  }

  /** A class is a static symbol. */
  @NotNull
  @Override
  public JSContext getJSContext() {
    JSQualifiedObjectStubBase<?> stub = getQualifiedStub();
    return stub != null ? stub.getJSContext() : JSContext.STATIC;
  }

  /** The access of the attribute list; public when there is none. */
  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    JSQualifiedObjectStubBase<?> stub = getQualifiedStub();
    if (stub != null) return stub.getAccessType();
    JSAttributeList list = getAttributeList();
    return list != null ? list.getAccessType() : JSAttributeList.AccessType.PUBLIC;
  }

  /** The type of the class's instances. */
  @Override
  public JSType getJSType() {
    String name = getQualifiedName();
    return name != null ? JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(this, true), JSContext.INSTANCE) : null;
  }

  /** The type of the class itself (its constructor and static members). */
  @Override
  public JSType getStaticJSType() {
    String name = getQualifiedName();
    return name != null ? JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(this, true), JSContext.STATIC) : null;
  }

  @Nullable
  private JSQualifiedObjectStubBase<?> getQualifiedStub() {
    T stub = getStub();
    return stub instanceof JSQualifiedObjectStubBase ? (JSQualifiedObjectStubBase<?>)stub : null;
  }

  /** Offers every member to the processor; false once the processor stops. */
  protected boolean processMembers(PsiScopeProcessor processor, ResolveState substitutor, PsiElement lastParent, PsiElement place) {
    for (JSElement member : getMembers()) {
      if (!processor.execute(member, substitutor)) return false;
    }
    return true;
  }

  /** Adds a copy of the member inside the body, before the closing brace; the copy is returned. */
  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    ASTNode rBrace = getNode().findChildByType(JSTokenTypes.RBRACE);
    return addBefore(element, rBrace == null ? null : rBrace.getPsi());
  }

  /** Whether types written in doc comments count for this class's members. */
  protected boolean useTypesFromJSDoc() {
    return true;
  }
}
