/*
 * Stub for TypeScript classes that reuses the qualified-object stub for flags, namespace and the
 * shared indexes. It then adds super-class and implemented-interface entries taken from the
 * extends and implements lists of the PSI class. Qualified-name indexing is limited to top-level
 * container members, and the stub always reports that it is not an interface.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplementedInterfacesIndex;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class TypeScriptClassStubImpl extends JSQualifiedObjectStubBase<TypeScriptClass> implements TypeScriptClassStub {
   public TypeScriptClassStubImpl(TypeScriptClass clazz, StubElement parent, TypeScriptClassElementType classElementType) {
    super(clazz, parent, classElementType);
  }

  public TypeScriptClassStubImpl(StubInputStream dataStream, StubElement parentStub, TypeScriptClassElementType classElementType)
    throws IOException {
    super(dataStream, parentStub, classElementType);
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    // The stub keeps no extends or implements data of its own, so this indexing step depends on
    // getPsi returning the class element.
    TypeScriptClass psi = (TypeScriptClass)getPsi();
    JSClassStubImpl.doIndex(sink, psi.getExtendsList(), JSSuperClassIndex.KEY);
    JSClassStubImpl.doIndex(sink, psi.getImplementsList(), JSImplementedInterfacesIndex.KEY);
  }

  @Override
  public TypeScriptClass createPsi() {
    return new TypeScriptClassImpl(this, JSStubElementTypes.TYPESCRIPT_CLASS);
  }

  public boolean isInterface() {
    return false;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Enables the qualified-name entry in the inherited index method only for classes that are
    // top-level container members, so nested classes are left out.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }
}
