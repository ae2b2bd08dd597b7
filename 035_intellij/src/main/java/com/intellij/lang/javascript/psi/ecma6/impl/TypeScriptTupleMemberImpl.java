/*
 * Represents one element of a TypeScript tuple type, such as a plain type or a labelled, optional
 * or spread member like ...rest: T[]. The name, spread and optional flags are read from the stub
 * when one is loaded, and otherwise from the tokens in the parsed tree. getJSType combines the
 * member's declared type with isSpread, wrapping the type in a spread type for spread members.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleMember;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleMemberStub;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.StubElement;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTupleMemberImpl extends JSStubElementImpl<TypeScriptTupleMemberStub>
  implements TypeScriptTupleMember, StubBasedPsiElement<TypeScriptTupleMemberStub> {

  public TypeScriptTupleMemberImpl(@NotNull ASTNode node) {
    super(node);
  }

  public TypeScriptTupleMemberImpl(@NotNull TypeScriptTupleMemberStub stub, @NotNull IElementType type) {
    super(stub, type);
  }

  @NotNull
  @Override
  public JSTypeDeclaration getTupleMemberType() {
    // The member is expected to always have a type element; if none is found, requireNonNull
    // throws a NullPointerException instead of returning null.
    return Objects.requireNonNull(TypeScriptPsiUtil.getStubOrPsiTypeElement(this));
  }

  @Override
  public boolean isSpread() {
    final StubElement stub = getGreenStub();
    if (stub != null) {
      return ((TypeScriptTupleMemberStub)stub).isSpread();
    }
    // Without a stub, a member counts as spread only when a ... token is a direct child.
    return findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }

  @Nullable
  @Override
  public String getTupleMemberName() {
    final StubElement stub = getGreenStub();
    if (stub != null) {
      return ((TypeScriptTupleMemberStub)stub).getTupleMemberName();
    }
    // The name is the first identifier-like child token; unlabelled members such as the string in
    // [string] have none and return null.
    final PsiElement nameIdentifier = findChildByType(JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET);
    return nameIdentifier != null ? TypeScriptPsiUtil.getNameFromIdentifier(nameIdentifier.getNode()) : null;
  }

  @Override
  public boolean isOptional() {
    final StubElement stub = getGreenStub();
    if (stub != null) {
      return ((TypeScriptTupleMemberStub)stub).isOptional();
    }
    // Optionality is marked by a ? token among the direct children, as in [a?: number].
    return findChildByType(JSTokenTypes.QUEST) != null;
  }

  @NotNull
  @Override
  public JSType getJSType() {
    final JSTypeDeclaration memberTypePsi = getTupleMemberType();
    final JSType memberType = memberTypePsi.getJSType();

    // For example, [a: number] gives number directly, while [...rest: string[]] gives a spread
    // type wrapping string[].
    if (!isSpread()) {
      return memberType;
    }
    else {
      // The spread wrapper's source is this member, not the inner type element.
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(this, true);
      return new JSSpreadTypeImpl(typeSource, memberType);
    }
  }
}
