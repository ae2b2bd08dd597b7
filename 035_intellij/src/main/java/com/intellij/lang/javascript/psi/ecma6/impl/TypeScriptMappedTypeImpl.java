/*
 * Gives the PSI element for a TypeScript mapped type such as `{ readonly [K in T]?: U }` its
 * semantics: modifiers, its single type parameter, and its computed type. The four modifier
 * queries read the stub when one is loaded and otherwise scan the AST tokens, treating a `-` in
 * front of `readonly` or `?` as removal rather than addition. processDeclarations lets the type
 * parameter be found during type resolution from inside the element. calculateType combines the
 * parameter's generic id, its constraint type and the result type into a composite mapped type,
 * falling back to `any` when any piece is missing.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeImpl extends JSStubElementImpl<TypeScriptMappedTypeStub> implements TypeScriptMappedType, StubBasedPsiElement<TypeScriptMappedTypeStub> {
  public TypeScriptMappedTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptMappedTypeImpl(final TypeScriptMappedTypeStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptMappedType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * Exposes the mapped type's parameter only to a ResolveProcessor in a type context, and only
   * when lastParent is non-null, which means the walk reached this element from one of its
   * children. A false result from execute means the processor has found what it needs, so it is
   * returned at once and the walk stops.
   */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    boolean processTypeParameter = false;
    ResolveProcessor rp = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
    if (rp != null) {
      processTypeParameter = rp.isTypeContext();
    }

    if (processTypeParameter && lastParent != null) {

      final TypeScriptMappedTypeParameter typeParameter = getTypeParameter();
      if (typeParameter != null && !processor.execute(typeParameter, state)) return false;
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }

  @Override
  @Nullable
  public TypeScriptMappedTypeParameter getTypeParameter() {
    // At most one parameter child is expected, and this returns the first one found; it is null
    // for incomplete code.
    return getStubOrPsiChild(TypeScriptElementTypes.MAPPED_TYPE_PARAMETER);
  }

  @Nullable
  public TypeScriptType getResultTypeElement() {
    // The result type is the type after the colon, e.g. `U` in `[K in T]: U`, and may be null
    // while the code is being typed.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  public boolean isReadonly() {
    // The green stub is used when already loaded so the flag can be answered without parsing the
    // file into an AST; the stub stores each of the four flags separately.
    final TypeScriptMappedTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.isReadonly();
    }
    // findChildByType returns only the first direct child of that type, so `readonly` is true for
    // `readonly [K in T]` and for `+readonly`, whose preceding token is a plus, but false for
    // `-readonly`.
    final ASTNode node = getNode().findChildByType(JSTokenTypes.READONLY_KEYWORD);
    return node != null && !hasMinusBefore(node);
  }

  @Override
  public boolean isMinusReadonly() {
    final TypeScriptMappedTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.isMinusReadonly();
    }
    final ASTNode node = getNode().findChildByType(JSTokenTypes.READONLY_KEYWORD);
    // This is the opposite case of isReadonly on the same token: for `-readonly [K in T]: U`,
    // isReadonly is false and isMinusReadonly is true, and with no readonly token both are false.
    return node != null && hasMinusBefore(node);
  }

  @Override
  public boolean isOptional() {
    final TypeScriptMappedTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.isOptional();
    }
    // The `?` token sits after the bracketed key part; `[K in T]?: U` gives true and `[K in T]-?:
    // U` gives false.
    final ASTNode node = getNode().findChildByType(JSTokenTypes.QUEST);
    return node != null && !hasMinusBefore(node);
  }

  @Override
  public boolean isMinusOptional() {
    final TypeScriptMappedTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.isMinusOptional();
    }
    final ASTNode node = getNode().findChildByType(JSTokenTypes.QUEST);
    // For `[K in T]-?: U` this is true, while isOptional is false for the same element.
    return node != null && hasMinusBefore(node);
  }

  @Nullable
  @Override
  public TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name) {
    final TypeScriptMappedTypeParameter parameter = getTypeParameter();
    // Lookup by name succeeds only for the one parameter this element owns; a parameter with a
    // null name never matches, since equals on a null argument returns false.
    return parameter != null && name.equals(parameter.getName()) ? parameter : null;
  }

  @NotNull
  @Override
  public JSType calculateType() {
    final TypeScriptType targetType = getResultTypeElement();
    final TypeScriptMappedTypeParameter typeParameter = getTypeParameter();

    if (targetType != null && typeParameter != null) {
      final JSTypeSubstitutor.JSTypeGenericId genericId = typeParameter.getGenericId();
      final TypeScriptType constraintType = typeParameter.getTypeElement();
      final String parameterName = typeParameter.getName();

      // A parameter without a name or without an `in` type cannot form a mapped type, so these
      // cases drop through to the `any` result.
      if (parameterName != null && constraintType != null) {
        final boolean optional = isOptional();
        final boolean readonly = isReadonly();
        final boolean minusOptional = isMinusOptional();
        final boolean minusReadonly = isMinusReadonly();
        final JSType compositeType = JSCompositeTypeFactory.createMappedType(JSTypeSourceFactory.createTypeSource(this, true), readonly, optional, minusReadonly, minusOptional, genericId, constraintType.getJSType(), targetType.getJSType());
        return compositeType;
      }
    }
    return JSAnyType.get(this, true);
  }

  /**
   * Whitespace between the minus and the modifier is skipped, so `- readonly` still counts as a
   * removal; any other preceding element, or none at all, gives false.
   */
  private static boolean hasMinusBefore(@NotNull ASTNode node) {
    final PsiElement e = PsiTreeUtil.skipWhitespacesBackward(node.getPsi());
    return PsiUtilCore.getElementType(e) == JSTokenTypes.MINUS;
  }
}
