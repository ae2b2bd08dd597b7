/*
 * Stub for TypeScript interfaces, built from PSI or read from a stream under the
 * TYPESCRIPT_INTERFACE element type. It mirrors the class stub but indexes only the extends list
 * and classifies itself as INTERFACE. Its qualified name is indexed only when a namespace was
 * explicitly declared.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptInterfaceStubImpl extends JSQualifiedObjectStubBase implements TypeScriptInterfaceStub {

  public TypeScriptInterfaceStubImpl(final TypeScriptInterface clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  public TypeScriptInterfaceStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  @Override
  public void index(final IndexSink sink) {
    // The base indexing runs before the extends list is added.
    super.index(sink);

    // The cast holds because createPsi always yields a TypeScriptInterfaceImpl.
    TypeScriptInterface psi = (TypeScriptInterface) getPsi();
    // Extended interfaces go into the same super-class index that classes use for their
    // superclasses, and no implements index is written.
    JSClassStubImpl.doIndex(sink, psi.getExtendsList(), JSSuperClassIndex.KEY);
  }

  public TypeScriptInterface createPsi() {
    return new TypeScriptInterfaceImpl(this);
  }

  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(final TypeScriptInterface element) {
    // Every stub of this type reports INTERFACE, whatever the element is.
    return JSClassIndex.ClassOrInterface.INTERFACE;
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    return isNamespaceExplicitlyDeclared();
  }

  @NotNull
  @Override
  protected JSClassIndex.ClassOrInterface isClassOrInterface(final JSQualifiedNamedElement element) {
    // This bridges the base signature to the interface overload; a non-interface element would
    // raise ClassCastException here.
    return isClassOrInterface((TypeScriptInterface) element);
  }
}
