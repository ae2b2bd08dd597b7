/*
 * PSI element for the `as` part of an export specifier, built either from an AST node or from a
 * stub. All of its symbol facts are fixed: the qualified name is the plain name with no namespace,
 * it counts as explicitly declared, and it has a static context, public access and is never
 * deprecated.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportSpecifierAliasImpl extends ES6ImportExportSpecifierAliasBase<ES6ExportSpecifierAliasStub> implements ES6ExportSpecifierAlias, StubBasedPsiElement<ES6ExportSpecifierAliasStub> {
  public ES6ExportSpecifierAliasImpl(ASTNode node) {
    super(node);
  }

  public ES6ExportSpecifierAliasImpl(ES6ExportSpecifierAliasStub stub) {
    super(stub, ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
  }

  @Override
  public String getQualifiedName() {
    // With no namespace, the qualified name is simply the element's own name.
    return getName();
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return null;
  }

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
