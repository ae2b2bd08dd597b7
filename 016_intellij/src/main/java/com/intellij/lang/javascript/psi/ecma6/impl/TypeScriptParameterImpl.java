/*
 * Implements a TypeScript parameter whose type comes from its annotation, with a rest parameter's
 * array annotation unwrapped to the element type. Without an annotation the type comes from its
 * initializer, unless the parameter sits inside a destructuring pattern. The optional and rest
 * flags come from the stub when loaded, else from the '?', '...' tokens and the initializer. The
 * use scope is narrowed to the enclosing class when the parameter carries an explicit TypeScript
 * access modifier.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptParameterImpl extends JSParameterImpl {

  public TypeScriptParameterImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptParameterImpl(JSParameterStub stub) {
    super(stub, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  @Nullable
  @Override
  protected JSType doGetType() {
    ASTNode typeExpr = JSPsiImplUtils.getTypeExpressionFromDeclaration(this);
    JSType type = null;

    // The "..." token among the direct children marks a rest parameter.
    boolean isRest = getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
    if (typeExpr != null) {
      final PsiElement typeExprPsi = typeExpr.getPsi();
      // An annotation that is not a TypeScript type node yields the any type.
      type = typeExprPsi instanceof TypeScriptType
             ? TypeScriptTypeParser.buildTypeFromTypeScript((TypeScriptType)typeExprPsi)
             : JSAnyType.get(typeExprPsi, true);
      // A rest annotation names the array, so the element type is taken: "...a: string[]" gives
      // string, and "...a: Array<number>" gives number through the first generic argument. Any
      // other annotated type is kept unchanged.
      if (isRest) {
        if (type instanceof JSArrayTypeImpl) {
          type = ((JSArrayTypeImpl)type).getType();
        }
        else if (type instanceof JSGenericTypeImpl) {
          JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
          if (JSArrayTypeImpl.isGenericArray(genericType)) {
            type = ContainerUtil.getFirstItem(genericType.getArguments());
          }
        }
      }
    }
    else {
      final PsiElement parent = getParent();
      // Inside a destructuring pattern the initializer is a default for one piece, so no type is
      // inferred and the result stays null. A plain "x = 5" gets the type of its initializer.
      final boolean inDestructuring = parent instanceof JSDestructuringProperty ||
                                      parent instanceof JSDestructuringElement ||
                                      parent instanceof JSDestructuringObject;
      if (!inDestructuring) {
        final JSExpression initializer = getInitializer();
        if (initializer != null) {
          type = new JSTypeofTypeImpl(initializer, JSTypeSourceFactory.createTypeSource(this, true));
        }
      }
    }

    return type;
  }

  @Override
  public boolean isOptional() {
    final JSParameterStub parameterStub = getStub();
    if (parameterStub != null) {
      return parameterStub.isOptional();
    }
    // Either a default value, as in "x = 1", or a '?' token, as in "x?: string", makes the
    // parameter optional.
    return getInitializer() != null || getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  @Override
  public boolean isRest() {
    JSParameterStub parameterStub = getStub();
    if (parameterStub != null) {
      return parameterStub.isRest();
    }
    ASTNode unaryExpression = getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT);
    return unaryExpression != null;
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    final JSAttributeList attributeList = getAttributeList();
    // Only an explicitly written modifier counts, so a parameter without one gets null and keeps
    // the inherited scope.
    final JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getExplicitAccessType() : null;

    // A private parameter is searched only within its enclosing class, and other listed access
    // types use the class's own use scope. Without an enclosing class the inherited scope applies.
    if (JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST.contains(accessType)) {
      final JSClass parentClass = PsiTreeUtil.getParentOfType(this, JSClass.class);
      if (parentClass != null) {
        return accessType == JSAttributeList.AccessType.PRIVATE ? new LocalSearchScope(parentClass) : parentClass.getUseScope();
      }
    }
    return super.getUseScope();
  }

  @Override
  public PsiElement getTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }
}
