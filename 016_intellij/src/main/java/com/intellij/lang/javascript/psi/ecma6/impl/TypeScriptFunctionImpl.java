/*
 * Implements a TypeScript function declaration in the syntax tree, answering each query from the
 * stub when one is loaded and otherwise from the parsed nodes. A function counts as an overload
 * declaration when it has no body and the next source element is a TypeScript function with the
 * same name. getOverloadDeclarations walks backwards over earlier siblings to collect such
 * overloads in source order. Name lookup treats a bracketed name as computed and reports no
 * identifier for it. Constructor, namespace, generator and access-type queries fall back on parent
 * and token checks.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.SmartList;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionImpl extends TypeScriptFunctionBaseImpl<TypeScriptFunctionStub, TypeScriptFunction> implements TypeScriptFunction,
                                                                                                                                JSComputedPropertyNameOwner {
 public TypeScriptFunctionImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionImpl(TypeScriptFunctionStub stub, IStubElementType signature) {
    super(stub, signature);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean isOverloadDeclaration() {
    final TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.isOverloadDeclaration();
    }
    // Without a stub the answer needs a sibling scan, so it is cached and recomputed whenever the
    // type-invalidation dependency changes.
    return CachedValuesManager.getManager(getProject()).getCachedValue(this, new CachedValueProvider<Boolean>() {
      @Nullable
      @Override
      public Result<Boolean> compute() {
        return Result.create(TypeScriptFunctionImpl.isOverloadDeclaration(TypeScriptFunctionImpl.this), JSTypeUtils.getTypeInvalidationDependency());
      }
    });
  }

  /**
   * Example: in "function f(a); function f(a, b) {}" the first declaration has no body and is
   * followed by a TypeScript function named f, so it yields true. The second has a body and yields
   * false. A body-less declaration followed by nothing, or by a differently named element, also
   * yields false.
   */
  public static boolean isOverloadDeclaration(@NotNull final JSFunction function) {
    if (function.getBody().length != 0) {
      return false;
    }
    ASTNode functionNode = function.getNode();
    // Scans forward from the following node and skips any node whose type is not in the
    // source-element set, such as whitespace or comments.
    ASTNode nextSourceElement = TreeUtil.findSibling(functionNode.getTreeNext(), JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS);
    if (nextSourceElement != null) {
      if (nextSourceElement.getElementType() != JSStubElementTypes.TYPESCRIPT_FUNCTION) return false;
      ASTNode nameIdentifier = JSPsiImplUtils.findNameIdentifierOfFunction(functionNode);
      ASTNode nextNameIdentifier = JSPsiImplUtils.findNameIdentifierOfFunction(nextSourceElement);
      // A missing name on either side, such as a computed name, makes the declarations unequal.
      return nameIdentifier != null &&
             nextNameIdentifier != null &&
             StringUtil.equals(TypeScriptPsiUtil.getNameFromIdentifier(nameIdentifier), TypeScriptPsiUtil.getNameFromIdentifier(nextNameIdentifier));
    }
    return false;
  }

  @NotNull
  @Override
  public List<TypeScriptFunction> getOverloadDeclarations() {
    // With no earlier sibling this delegates to the superclass. Otherwise it returns the run of
    // overloads directly before this function, which may be empty. Non-source siblings are
    // skipped, and the first source element that is not an overload ends the run.
    PsiElement prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(this);
    if (prevSibling != null) {
      List<TypeScriptFunction> result = new SmartList<TypeScriptFunction>();
      while (prevSibling != null) {
        if (!(prevSibling instanceof JSSourceElement)) {
          prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(prevSibling);
          continue;
        }
        if (prevSibling instanceof TypeScriptFunction && ((TypeScriptFunction)prevSibling).isOverloadDeclaration()) {
          // Inserting at the front keeps source order: overloads A then B before this function
          // give [A, B].
          result.add(0, (TypeScriptFunction)prevSibling);
          prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(prevSibling);
        }
        else {
          break;
        }
      }
      return result;
    }
    return super.getOverloadDeclarations();
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    final JSFunctionStubBase jsFunctionStub = (JSFunctionStubBase)getStub();
    if (jsFunctionStub != null) return jsFunctionStub.getNamespace();
    return JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }
    // Without a stub the namespace counts as explicit only when the enclosing declaration parent
    // is a top-level container.
    PsiElement parent = JSResolveUtil.findParent(this);
    return TypeScriptPsiUtil.isTopLevelContainer(parent);
  }

  @Override
  public boolean isConstructor() {
    JSFunctionStubBase stub = (JSFunctionStubBase)getStub();
    if (stub != null) {
      return stub.isConstructor();
    }
    PsiElement parent = JSResolveUtil.findParent(this);

    // Inside a class the name must match "constructor" exactly, case-sensitively. Outside a class
    // the superclass decides.
    return parent instanceof JSClass ? Comparing.equal("constructor", getName(), true) : super.isConstructor();
  }

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  @Override
  public String getName() {
    final TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.getName();
    }
    return TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier());
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList attributeList = getAttributeList();
    // With no attribute list the access type defaults to package-local.
    final JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
    assert accessType != null;
    return accessType;
  }

  @Override
  public boolean isGenerator() {
    final TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.isGenerator();
    }
    // A '*' token among the direct children marks a generator, as in "function* g()".
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  @Override
  public JSExpression getComputedPropertyName() {
    return TypeScriptUtil.getComputedExpression(this);
  }

  @Override
  public ASTNode findNameIdentifier() {
    // A '[' child means the name is computed, as in "[key]()", so no plain identifier is reported.
    // getComputedPropertyName supplies the expression instead.
    if (getNode().findChildByType(JSTokenTypes.LBRACKET) != null) return null;
    return super.findNameIdentifier();
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    return super.processDeclarations(processor, state, lastParent, place);
  }
}
