package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase.ClassOrInterface;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a TypeScript enum ({@code enum Color { Red, Green = 2 }}). Its only members are its
 * fields; an enum has no functions, supers or constructor.
 */
public class TypeScriptEnumImpl extends JSClassBase<TypeScriptEnumStub> implements TypeScriptEnum {
  public TypeScriptEnumImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptEnumImpl(final TypeScriptEnumStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSClass(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /** The fields in source order: direct children, or the fields of the var statement that the parser writes in the body. */
  @Override
  public TypeScriptEnumField @NotNull [] getFields() {
    List<TypeScriptEnumField> fields = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof TypeScriptEnumField) {
        fields.add((TypeScriptEnumField)child);
      }
      else if (child instanceof JSVarStatement) {
        for (PsiElement inner = child.getFirstChild(); inner != null; inner = inner.getNextSibling()) {
          if (inner instanceof TypeScriptEnumField) fields.add((TypeScriptEnumField)inner);
        }
      }
    }
    return fields.toArray(new TypeScriptEnumField[0]);
  }

  /** Offers the members to a walk from inside the enum or to a lookup of its members; a walk from outside (no last parent) gets none. */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    return lastParent == null || processMembers(processor, state, lastParent, place);
  }

  @Override
  public JSVariable findFieldByName(String varName) {
    for (TypeScriptEnumField field : getFields()) {
      if (StringUtil.equals(field.getName(), varName)) return field;
    }
    return null;
  }

  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    return Arrays.asList(getFields());
  }

  @Override
  public JSFunction[] getFunctions() {
    return new JSFunction[0];
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  /** An enum is a class-like type of its own: neither a class that can be extended nor an interface. */
  @NotNull
  @Override
  public ClassOrInterface isClassOrInterface() {
    return ClassOrInterface.NONE;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }
}
