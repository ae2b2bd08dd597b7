package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of TypeScript functions, signatures and function types: name, namespace, type
 * parameters, the explicit "this" parameter and the overload chain, read from the tree.
 */
public abstract class TypeScriptFunctionBaseImpl<StubT extends JSFunctionStubBase<?>, PsiT extends TypeScriptFunction>
  extends JSFunctionBaseImpl<StubT> implements TypeScriptFunction {

  protected TypeScriptFunctionBaseImpl(@NotNull ASTNode node) {
    super(node);
  }

  protected TypeScriptFunctionBaseImpl(@NotNull StubT stub, @NotNull IStubElementType elementType) {
    super(stub, elementType);
  }

  protected TypeScriptFunctionBaseImpl(@NotNull StubT stub, @NotNull com.intellij.psi.tree.IElementType elementType) {
    super(stub, elementType);
  }

  /** The name token of the function, or null for an anonymous one. */
  @Nullable
  public ASTNode findNameIdentifier() {
    return JSPsiImplUtils.findNameIdentifierOfFunction(getNode());
  }

  @Override
  public @Nullable JSQualifiedName getNamespace() {
    return JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return false;
  }

  @Override
  public @NotNull JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.createNamespace(getNamespace(), JSSymbolUtil.getContext(this, useTypesFromJSDoc()), this,
                                              isNamespaceExplicitlyDeclared());
  }

  @Override
  public @NotNull JSContext getJSContext() {
    return getJSNamespace().getJSContext();
  }

  @Override
  public JSParameter @NotNull [] getParameters() {
    return getParameterVariables();
  }

  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    return PsiTreeUtil.getChildOfType(this, TypeScriptTypeParameterList.class);
  }

  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    TypeScriptTypeParameterList list = getTypeParameterList();
    return list != null ? list.getTypeParameters() : new TypeScriptTypeParameter[0];
  }

  /** A type read inside the function also sees its type parameters. */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    TypeScriptTypeParameterList list = getTypeParameterList();
    if (list != null && lastParent != null && processor instanceof ResolveProcessor && ((ResolveProcessor)processor).isTypeContext() &&
        !list.processDeclarations(processor, state, lastParent, place)) return false;
    return super.processDeclarations(processor, state, lastParent, place);
  }

  /** The type of a leading parameter named "this", as in f(this: Foo). */
  @Override
  public @Nullable JSType getExplicitThisType() {
    JSParameter[] parameters = getParameterVariables();
    return parameters.length > 0 && "this".equals(parameters[0].getName()) ? parameters[0].getJSType() : null;
  }

  /** Only a function declaration can be an overload; the declaration overrides this. */
  @Override
  public boolean isOverloadDeclaration() {
    return false;
  }

  /** The overload declarations written before this function; a declaration collects them. */
  @Override
  public @NotNull List<TypeScriptFunction> getOverloadDeclarations() {
    return Collections.emptyList();
  }

  @Override
  public boolean hasOverloadDeclarations() {
    return !getOverloadDeclarations().isEmpty();
  }

  @Override
  public boolean isOverloadImplementation() {
    return !isOverloadDeclaration() && hasOverloadDeclarations();
  }

  /** For an overload declaration, the next source element when it is the next overload or the implementation. */
  @Override
  public @Nullable TypeScriptFunction getNextOverloadOrImplementation() {
    if (!isOverloadDeclaration()) return null;
    PsiElement next = PsiTreeUtil.getNextSiblingOfType(this, JSSourceElement.class);
    return next instanceof TypeScriptFunction ? (TypeScriptFunction)next : null;
  }
}
