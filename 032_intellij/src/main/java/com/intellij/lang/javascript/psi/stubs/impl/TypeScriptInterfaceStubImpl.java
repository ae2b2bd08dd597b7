/*
 * Holds the indexed data for a TypeScript interface under the TYPESCRIPT_INTERFACE element type,
 * and createPsi rebuilds a TypeScriptInterfaceImpl from it. Indexing keeps what the base stub
 * contributes and adds the interface's extends list to the super-class index. The qualified name
 * is indexed only for top-level container members.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptInterfaceStubImpl extends JSQualifiedObjectStubBase<TypeScriptInterface> implements TypeScriptInterfaceStub {
  public TypeScriptInterfaceStubImpl(TypeScriptInterface clazz, StubElement parent) {
    super(clazz, parent, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  public TypeScriptInterfaceStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  @Override
  public void index(IndexSink sink) {
    // super.index runs first so the base stub's entries are kept; the extends list then goes
    // through the same JSClassStubImpl.doIndex helper under JSSuperClassIndex.KEY, so super-type
    // lookups find interfaces by what they extend.
    super.index(sink);
    // The extends list is not stored in the stub, so it is read from the PSI obtained here.
    TypeScriptInterface psi = getPsi();
    JSClassStubImpl.doIndex(sink, psi.getExtendsList(), JSSuperClassIndex.KEY);
  }

  @Override
  public TypeScriptInterface createPsi() {
    return new TypeScriptInterfaceImpl(this);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }
}
