/*
 * Backs an import specifier alias with either its syntax tree node or its stub. It answers the
 * namespace, context, access and deprecation questions with fixed values, and only the qualified
 * name depends on the element itself.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The alias of an import specifier, the import twin of ES6ExportSpecifierAliasImpl: it has no namespace, is static, public and
 * not deprecated, and its qualified name is its name.
 */
public class ES6ImportSpecifierAliasImpl extends ES6ImportExportSpecifierAliasBase<ES6ImportSpecifierAliasStub> implements ES6ImportSpecifierAlias, StubBasedPsiElement<ES6ImportSpecifierAliasStub> {
  /**
   * Builds the element on a node of the parsed syntax tree.
   */
  public ES6ImportSpecifierAliasImpl(ASTNode node) {
    super(node);
  }

  /**
   * Builds the element on a stub and names IMPORT_SPECIFIER_ALIAS as its element type, so the stub
   * and the element agree on their kind.
   */
  public ES6ImportSpecifierAliasImpl(ES6ImportSpecifierAliasStub stub) {
    super(stub, ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  /**
   * The namespace is null, so no prefix goes before the name.
   */
  @Override
  public String getQualifiedName() {
    return getName();
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return null;
  }

  /**
   * Returns true even though getNamespace returns null, so the empty namespace counts as stated
   * rather than unknown.
   */
  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }
}
