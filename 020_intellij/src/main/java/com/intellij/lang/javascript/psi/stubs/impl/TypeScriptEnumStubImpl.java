/*
 * Stub for a TypeScript enum, created from PSI or from a stub stream with the TYPESCRIPT_ENUM
 * element type and turned back into a TypeScriptEnumImpl by createPsi. All stored data comes from
 * JSQualifiedObjectStubBase; this class only limits qualified-name indexing to enums that
 * TypeScriptPsiUtil reports as members of a top-level container.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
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
    return new TypeScriptEnumImpl(this);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }
}
