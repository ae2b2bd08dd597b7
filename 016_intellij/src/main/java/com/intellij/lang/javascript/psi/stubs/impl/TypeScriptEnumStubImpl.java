/*
 * Stub for TypeScript enums, built from PSI or read from a stream under the TYPESCRIPT_ENUM
 * element type. createPsi turns it back into an enum element, and its qualified name is indexed
 * only when a namespace was explicitly declared.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptEnumStubImpl extends JSQualifiedObjectStubBase<TypeScriptEnum> implements TypeScriptEnumStub {

  public TypeScriptEnumStubImpl(final TypeScriptEnum clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  public TypeScriptEnumStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  @Override
  public TypeScriptEnum createPsi() {
    // The new PSI element is backed by this stub.
    return new TypeScriptEnumImpl(this);
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    // Both arguments are ignored, so the same enum is indexed or skipped whatever its name.
    return isNamespaceExplicitlyDeclared();
  }
}
