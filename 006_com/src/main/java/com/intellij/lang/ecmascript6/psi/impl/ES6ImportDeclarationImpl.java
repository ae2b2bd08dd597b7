/*
 * Implements the import statement element. Bindings, the named-import braces and the from clause
 * are read through getStubOrPsiChild(ren), so they work over a stub or a syntax tree alike.
 * Specifiers are looked up inside the named-imports child. The module text of an import with no
 * from clause comes from a string literal child. The import kind comes from the stub, or without
 * one it is worked out from keywords and children in a fixed order.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An import statement; over a stub its kind comes from the stub and its parts from the stub's children. */
public class ES6ImportDeclarationImpl extends JSStubElementImpl<ES6ImportDeclarationStub> implements ES6ImportDeclaration {
  public ES6ImportDeclarationImpl(@NotNull ASTNode node) {
    super(node);
  }

  public ES6ImportDeclarationImpl(@NotNull ES6ImportDeclarationStub stub) {
    super(stub, ES6ElementTypes.IMPORT_DECLARATION);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated callback, and any other visitor gets the base class
    // handling.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitES6ImportDeclaration(this);
    else super.accept(visitor);
  }

  @Override
  public ES6ImportedBinding @NotNull [] getImportedBindings() {
    return getStubOrPsiChildren(ES6ElementTypes.IMPORTED_BINDING, ES6ImportedBinding[]::new);
  }

  @Override
  public ES6ImportSpecifier @NotNull [] getImportSpecifiers() {
    ES6NamedImports namedImports = getNamedImports();
    // PsiTreeUtil.getChildrenOfType gives null when no specifier is found, so a missing brace list
    // and an empty one both end in the shared empty array.
    ES6ImportSpecifier[] specifiers = namedImports == null ? null : PsiTreeUtil.getChildrenOfType(namedImports, ES6ImportSpecifier.class);
    return specifiers == null ? ES6ImportSpecifier.EMPTY_ARRAY : specifiers;
  }

  @Override
  public @Nullable ES6NamedImports getNamedImports() {
    return getStubOrPsiChild(ES6ElementTypes.NAMED_IMPORTS);
  }

  @Override
  public @Nullable ES6FromClause getFromClause() {
    return getStubOrPsiChild(ES6ElementTypes.FROM_CLAUSE);
  }

  /** The module of an import of a module alone (import "m"), as written without quotes; null for an import with a from clause. */
  @Override
  public @Nullable String getImportModuleText() {
    // An import with a from clause names its module there, so only an import without one is
    // searched for a string literal child.
    if (getFromClause() != null) return null;
    Pair<String, PsiElement> module = JSPsiImplUtils.getChildStringLiteralWithText(this);
    return module == null ? null : module.first;
  }

  /** import type / import typeof by their keyword; an import of a module alone (import "m") is bare. */
  @Override
  public @NotNull ImportKind getImportKind() {
    ES6ImportDeclarationStub stub = getStub();
    if (stub != null) return stub.getImportKind();
    if (findChildByType(JSTokenTypes.TYPE_KEYWORD) != null) return ImportKind.TYPE;
    if (findChildByType(JSTokenTypes.TYPEOF_KEYWORD) != null) return ImportKind.TYPEOF;
    // This test runs only after the type and typeof keyword checks. For import "m" there are no
    // bindings, no braces and no * token, so the kind is BARE; import * as ns from "m" has a *
    // token and is SIMPLE.
    if (getImportedBindings().length == 0 && getNamedImports() == null && findChildByType(JSTokenTypes.MULT) == null) return ImportKind.BARE;
    return ImportKind.SIMPLE;
  }
}
