/*
 * Stub for TypeScript type aliases, built from PSI or read from a stream under the
 * TYPESCRIPT_TYPE_ALIAS element type. createPsi rebuilds the alias element from it, and its
 * qualified name is indexed only when a namespace was explicitly declared.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptTypeAliasStubImpl extends JSQualifiedObjectStubBase<TypeScriptTypeAlias> implements TypeScriptTypeAliasStub {

  public TypeScriptTypeAliasStubImpl(final TypeScriptTypeAlias clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  public TypeScriptTypeAliasStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  @Override
  public TypeScriptTypeAlias createPsi() {
    // The new alias element is backed by this stub.
    return new TypeScriptTypeAliasImpl(this);
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    // The package and name are ignored, so indexing depends only on whether a namespace was
    // declared explicitly.
    return isNamespaceExplicitlyDeclared();
  }
}
