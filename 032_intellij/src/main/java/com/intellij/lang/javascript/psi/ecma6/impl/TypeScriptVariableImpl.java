/*
 * Represents a TypeScript variable declaration, including class members and enum members, built
 * from a node or a stub. Its type comes from the declared annotation, then from the enclosing enum
 * for enum members, and then from the initializer. Names are read from the stub or from an
 * identifier token, and a bracketed computed name yields no identifier. Enum members always report
 * public access.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptVariableImpl extends JSVariableImpl<JSVariableStub<JSVariable>, JSVariable> implements TypeScriptVariable {

  public TypeScriptVariableImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptVariableImpl(JSVariableStub<JSVariable> stub, JSStubElementType<JSVariableStub<JSVariable>, JSVariable> signature) {
    super(stub, signature);
  }

  public TypeScriptVariableImpl(JSVariableStub<JSVariable> stub, com.intellij.psi.tree.IElementType type) {
    super(stub, type);
  }

  /**
   * Gives a declared annotation priority over the enum member type, and never infers a type from
   * the initializer.
   */
  private JSType doGetDeclarationTypeStubSafe() {
    final JSType type = TypeScriptPsiUtil.getTypeFromDeclaration(this);
    if (type != null) return type;
    return getTypeFromEnum();
  }

  /**
   * Destructured variables get no inferred type. A literal initializer is typed from its constant
   * value after widening by getApparentType. If that gives null, or the initializer is not a
   * literal, a lazy typeof type over the expression is returned.
   */
  @Nullable
  @Override
  protected JSType doGetType() {
    final JSType type = doGetDeclarationTypeStubSafe();
    if (type != null) return type;
    // hasInitializer is checked first. If getInitializer still returns null, the method falls
    // through to null.
    if (hasInitializer()) {
      final PsiElement parent = getParent();
      if (parent instanceof JSDestructuringContainer || parent instanceof JSDestructuringProperty) return null;
      final JSExpression initializer = getInitializer();
      if (initializer != null) {
        if (initializer instanceof JSLiteralExpression) {
          final JSType possibleType = JSTypeUtils.getApparentType(JSTypeEvaluator.getTypeFromConstant(initializer));
          if (possibleType != null) return possibleType;
        }
        return new JSTypeofTypeImpl(initializer, JSTypeSourceFactory.createTypeSource(this, true));
      }
    }
    return null;
  }

  /**
   * Same rule as for parameters: a null stored type string sends the lookup to the declaration
   * path.
   */
  @Override
  protected JSType doGetStubType(JSVariableStub<JSVariable> stub) {
    String typeText = stub.getTypeString();
    if (typeText == null) return doGetDeclarationTypeStubSafe();
    return super.doGetStubType(stub);
  }

  /**
   * The enum is the grandparent, one container above the variable. A member of enum `Color` with
   * qualified name "Color" gets the named type Color. A null or empty qualified name gives null.
   */
  @Nullable
  private JSType getTypeFromEnum() {
    final PsiElement parent = getParent();
    if (parent != null && parent.getParent() instanceof TypeScriptEnum) {
      final String name = ((TypeScriptEnum)parent.getParent()).getQualifiedName();
      if (StringUtil.isEmpty(name)) return null;
      return JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(this, true), JSContext.INSTANCE);
    }
    return null;
  }

  /**
   * True for any enclosing JSFunction found through stub or PSI parents, at any depth.
   */
  @Override
  public boolean isLocal() {
    return PsiTreeUtil.getStubOrPsiParentOfType(this, JSFunction.class) != null;
  }

  @Override
  public TypeScriptType getTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  /**
   * The stub name takes priority, which keeps the syntax tree unloaded.
   */
  @Override
  public String getName() {
    final JSVariableStub stub = (JSVariableStub)getStub();
    if (stub != null) return stub.getName();

    return TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier());
  }

  /**
   * A bracketed name like `[key]` has an LBRACKET child, and no identifier is returned for it.
   * This relies on the variable having a non-null parent.
   */
  @Override
  public ASTNode findNameIdentifier() {
    if (getNode().findChildByType(JSTokenTypes.LBRACKET) != null) return null;
    // class members may be named by any property name token
    if (getParent().getParent() instanceof TypeScriptClass) {
      return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
    }
    return super.findNameIdentifier();
  }

  /**
   * Returns the computed name child from the stub or the PSI, or null if there is none.
   */
  @Nullable
  public ES6ComputedName getComputedPropertyName() {
    return (ES6ComputedName)getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  /**
   * Serializes the resolved type, which may come from an enum or an initializer rather than an
   * annotation.
   */
  @Nullable
  @Override
  @Deprecated
  public String getTypeString() {
    final JSType type = getType();
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.SERIALIZED);
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    final PsiElement parent = getParent();
    // enum field case
    if (parent != null && parent.getParent() instanceof TypeScriptEnum) {
      return JSAttributeList.AccessType.PUBLIC;
    }
    // Variables that are not enum members use the superclass's access resolution.
    return super.getAccessType();
  }
}
