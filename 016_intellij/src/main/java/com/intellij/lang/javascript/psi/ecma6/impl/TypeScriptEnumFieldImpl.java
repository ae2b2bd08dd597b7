package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.EnumConstantValueImpl;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.psi.util.PsiTreeUtil;

/** A member of an enum ({@code Tool} in {@code enum Kind { Food, Tool }}): a variable of the var statement in the enum's body. */
public class TypeScriptEnumFieldImpl extends TypeScriptFieldImpl implements TypeScriptEnumField {
  public TypeScriptEnumFieldImpl(ASTNode node) {
    super(node);
  }

  /** The initializer's value; without one the previous member's plus one, and 0 for the first. */
  @Override
  public EnumConstantValue getConstantValue() {
    JSExpression initializer = getInitializer();
    if (initializer != null) return new EnumConstantValueImpl(initializer.getText());
    TypeScriptEnumField previous = PsiTreeUtil.getPrevSiblingOfType(this, TypeScriptEnumField.class);
    return previous == null ? new EnumConstantValueImpl("0") : previous.getConstantValue().increaseNumericDelta(1);
  }

  /** The member's own enum literal type ({@code Kind.Tool}) over the enum's type a member without a declared type has. */
  @Override
  protected JSType doGetType() {
    JSType type = super.doGetType();
    return type instanceof JSResolvableType ? JSNamedTypeFactory.createEnumLiteralType((JSResolvableType)type, this) : type;
  }

  /** The enum's qualified name and the member's own ({@code Kind.Tool}). */
  @Override
  public String getQualifiedName() {
    String enumName = getOwner() == null ? null : getOwner().getQualifiedName();
    return enumName == null ? super.getQualifiedName() : enumName + "." + getName();
  }

  @Override
  public TypeScriptEnum getOwner() {
    return PsiTreeUtil.getParentOfType(this, TypeScriptEnum.class);
  }
}
