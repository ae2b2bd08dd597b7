/*
 * PSI element for TypeScript function declarations and methods, whose getters read the stub first
 * and fall back to the tree. A body-less function counts as an overload declaration when the next
 * source element is a same-named TypeScript function. getOverloadDeclarations walks backwards from
 * a function and collects the run of such declarations in source order. Inside a class, a function
 * is the constructor when its name is `constructor`. A `[` child marks a computed name, which
 * suppresses the plain name identifier.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.SmartList;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionImpl extends TypeScriptFunctionBaseImpl<TypeScriptFunctionStub, TypeScriptFunction>
  implements TypeScriptFunction, JSComputedPropertyNameOwner, JSSuppressionHolder {

  public TypeScriptFunctionImpl(ASTNode astNode) {
    super(astNode);
  }

  public TypeScriptFunctionImpl(TypeScriptFunctionStub jsFunctionStub, IElementType jsStubElementType) {
    super(jsFunctionStub, jsStubElementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS visitors handle this as a function declaration; other visitors see a generic element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean isOverloadDeclaration() {
    TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.isOverloadDeclaration();
    }
    // The tree-based answer depends on sibling nodes, so it is cached per element and dropped
    // along with JSTypeUtils' type invalidation dependency.
    return CachedValuesManager.getManager(getProject()).getCachedValue(this, new CachedValueProvider<Boolean>() {
      @Nullable
      @Override
      public Result<Boolean> compute() {
        return Result.create(isOverloadDeclaration(TypeScriptFunctionImpl.this), JSTypeUtils.getTypeInvalidationDependency());
      }
    });
  }

  /**
   * Static so the rule applies to any JSFunction. For `function f(a: string); function f(a: any)
   * {}` the first is an overload declaration; the second has a body, so it is not.
   */
  public static boolean isOverloadDeclaration(@NotNull JSFunction function) {
    if (function.getBody().length != 0) {
      return false;
    }
    ASTNode functionNode = function.getNode();
    // findSibling skips nodes whose type is not a source element, so the comparison is with the
    // next real declaration.
    ASTNode nextSourceElement = TreeUtil.findSibling(functionNode.getTreeNext(), JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS);
    if (nextSourceElement != null && nextSourceElement.getElementType() == JSStubElementTypes.TYPESCRIPT_FUNCTION) {
      ASTNode identifier1 = JSPsiImplUtils.findNameIdentifierOfFunction(functionNode);
      ASTNode identifier2 = JSPsiImplUtils.findNameIdentifierOfFunction(nextSourceElement);
      
      // Both names must be found, so an unnamed function is never an overload declaration.
      return identifier1 != null && identifier2 != null &&
             StringUtil.equals(TypeScriptPsiUtil.getNameFromIdentifier(identifier1), TypeScriptPsiUtil.getNameFromIdentifier(identifier2));
    }
    return false;
  }

  @Override
  @NotNull
  public List<TypeScriptFunction> getOverloadDeclarations() {
    PsiElement prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(this);
    // With no previous sibling, the inherited result is returned.
    if (prevSibling == null) return super.getOverloadDeclarations();

    List<TypeScriptFunction> result = new SmartList<>();
    while (prevSibling != null) {
      // Non-source siblings are stepped over, and the first source element that is not an overload
      // declaration ends the walk. Inserting at index 0 restores source order: for `f(a: string);
      // f(a: number); f(a: any) {}`, calling this on the third gives [first, second].
      if (prevSibling instanceof JSSourceElement) {
        if (prevSibling instanceof TypeScriptFunction && ((TypeScriptFunction)prevSibling).isOverloadDeclaration()) {
          result.add(0, (TypeScriptFunction)prevSibling);
          prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(prevSibling);
        }
        else {
          break;
        }
      } else {
        prevSibling = JSStubBasedPsiTreeUtil.getPrevSibling(prevSibling);
      }
    }

    return result;
  }

  @Override
  public String getQualifiedName() {
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSFunctionStubBase jsFunctionStub = (JSFunctionStubBase)getStub();
    if (jsFunctionStub != null) return jsFunctionStub.getNamespace();
    return JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    TypeScriptFunctionStub stub = getStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();

    // Without a stub, the namespace counts as explicitly declared when the enclosing parent is a
    // top-level container.
    final PsiElement parent = JSResolveUtil.findParent(this);
    return TypeScriptPsiUtil.isTopLevelContainer(parent);
  }

  @Override
  public boolean isConstructor() {
    final JSFunctionStubBase stub = (JSFunctionStubBase)getStub();
    if (stub != null) return stub.isConstructor();

    PsiElement parent = JSResolveUtil.findParent(this);
    // Inside a class, only the name `constructor`, compared case-sensitively, makes a constructor;
    // outside a class the inherited check decides.
    if (parent instanceof JSClass) return Comparing.equal("constructor", getName(), true);

    return super.isConstructor();
  }

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  @Override
  public String getName() {
    final TypeScriptFunctionStub typeScriptFunctionStub = getStub();
    if (typeScriptFunctionStub != null) {
      return typeScriptFunctionStub.getName();
    }
    return TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier());
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList attributeList = getAttributeList();
    // With no attribute list, the access type defaults to PACKAGE_LOCAL.
    return attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @Override
  public boolean isGenerator() {
    TypeScriptFunctionStub stub = getStub();
    if (stub != null) {
      return stub.isGenerator();
    }
    // A direct `*` child token marks a generator.
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  @Nullable
  @Override
  public ES6ComputedName getComputedPropertyName() {
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  public ASTNode findNameIdentifier() {
    // A `[` child means the name is computed and available through getComputedPropertyName, so
    // there is no plain identifier; getName then receives null.
    if (getNode().findChildByType(JSTokenTypes.LBRACKET) != null) return null;
    return super.findNameIdentifier();
  }
}
