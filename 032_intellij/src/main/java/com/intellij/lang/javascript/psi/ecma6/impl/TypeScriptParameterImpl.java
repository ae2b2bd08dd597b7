/*
 * Represents a TypeScript function parameter, built either from a syntax tree node or from a stub.
 * Type lookup goes from doGetType to doGetDeclarationTypeStubSafe, which reads the declared
 * annotation and unwraps the element type of a rest parameter. Only when no annotation exists does
 * it fall back to a lazy typeof type over the initializer, and never inside a destructuring
 * pattern. Optionality comes from the stub, then from a `?` token, then from the position of the
 * parameter relative to the ones after it. Parameters with an explicit TypeScript access modifier
 * get a use scope tied to their enclosing class.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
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

  public TypeScriptParameterImpl(final JSParameterStub stub) {
    super(stub, TypeScriptElementTypes.TYPESCRIPT_PARAMETER);
  }

  /**
   * Reads only the declaration through TypeScriptPsiUtil, with no initializer inference, so
   * doGetStubType can also use it when the stub carries no type string. For a rest parameter the
   * element type is returned: `...a: string[]` gives string, and `...a: Array<number>` gives its
   * first type argument, number. A rest parameter whose type is neither kind of array keeps its
   * full type.
   */
  protected JSType doGetDeclarationTypeStubSafe() {
    final JSType type = TypeScriptPsiUtil.getTypeFromDeclaration(this);
    if (type == null) return null;
    final boolean isRest = isRest();
    // for rest parameter porp. type is always Array. Return only first parameter type
    if (isRest) {
      if (type instanceof JSArrayTypeImpl) {
        final JSArrayTypeImpl arrayType = (JSArrayTypeImpl)type;
        return arrayType.getType();
      }
      if (type instanceof JSGenericTypeImpl) {
        final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
        if (JSArrayTypeImpl.isGenericArray(genericType)) {
          // An empty argument list makes getFirstItem return null, so the method returns null
          // here.
          return ContainerUtil.getFirstItem(genericType.getArguments());
        }
      }
    }
    return type;
  }

  /**
   * An explicit annotation always wins. Without one, a parameter such as `x = 5` gets a typeof
   * type over the expression `5`, which is evaluated lazily. Without either, the result is null.
   */
  @Nullable
  @Override
  protected JSType doGetType() {
    final JSType type = doGetDeclarationTypeStubSafe();
    if (type != null) return type;
    final PsiElement parent = getParent();
    // `type` is known to be null here, so a destructured parameter gets no inferred type, even
    // when it has a default value.
    if (parent instanceof JSDestructuringProperty ||
        parent instanceof JSDestructuringElement ||
        parent instanceof JSDestructuringObject) {
      return type;
    }
    final JSExpression initializer = getInitializer();
    if (initializer != null) {
      return new JSTypeofTypeImpl(initializer, JSTypeSourceFactory.createTypeSource(this, true));
    }
    return type;
  }

  /**
   * The stub answers first, so the syntax tree is not needed when a stub exists.
   */
  @Override
  public boolean isOptional() {
    final JSParameterStub parameterStub = (JSParameterStub)getStub();
    if (parameterStub != null) {
      return parameterStub.isOptional();
    }

    if (getNode().findChildByType(JSTokenTypes.QUEST) != null) return true;
    // A parameter with neither `?` nor a default value is required.
    if (getInitializer() == null) return false;

    return isOptionalForParameterWithInitializer();
  }

  /**
   * Decides by the first parameter after this one only. `(a = 1, b)` gives false because b is
   * required. `(a, b = 1)` gives true because nothing follows b. `(a = 1, b = 2)` asks
   * b.isOptional(), which in turn finds nothing after b and returns true. With no enclosing list,
   * or when this parameter is not found in it, the result is true.
   */
  private boolean isOptionalForParameterWithInitializer() {
    final JSParameterList parameterList = PsiTreeUtil.getParentOfType(this, JSParameterList.class);
    if (parameterList == null) return true;

    boolean checkCurrent = false;
    for (JSParameter parameter : parameterList.getParameters()) {
      if (parameter == this) {
        checkCurrent = true;
      }
      else if (checkCurrent) {
        if (parameter.isOptional() || parameter.isRest()) return true;
        return false;
      }
    }
    return true;
  }

  /**
   * A missing type string in the stub means the type must come from the declaration path, not from
   * the superclass's parsing of stored text.
   */
  @Nullable
  @Override
  protected JSType doGetStubType(JSParameterStub stub) {
    String typeText = stub.getTypeString();
    if (typeText == null) return doGetDeclarationTypeStubSafe();
    return super.doGetStubType(stub);
  }

  /**
   * Serializes the resolved type, so inferred typeof types are included as well as declared ones.
   */
  @Nullable
  @Override
  @Deprecated
  public String getTypeString() {
    final JSType type = getType();
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.SERIALIZED);
  }

  /**
   * A `private` modifier limits searches to the enclosing class. Any other access type in
   * TYPESCRIPT_ACCESS_TYPE_LIST uses the class's own use scope. If there is no modifier, or no
   * enclosing JSClass, the superclass scope applies.
   */
  @NotNull
  @Override
  public SearchScope getUseScope() {
    final JSAttributeList attributeList = getAttributeList();
    final JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getExplicitAccessType() : null;
    if (JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST.contains(accessType)) {
      final JSClass parentClass = PsiTreeUtil.getParentOfType(this, JSClass.class);
      if (parentClass != null) {
        final SearchScope searchScope = (accessType == JSAttributeList.AccessType.PRIVATE)
                                        ? new LocalSearchScope(parentClass)
                                        : parentClass.getUseScope();
        return searchScope;
      }
    }
    return super.getUseScope();
  }

  @Override
  public TypeScriptType getTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  /**
   * Returns true whether or not an annotation is actually present.
   */
  @Override
  protected boolean isTypeExplicitlyDeclared() {
    return true;
  }
}
