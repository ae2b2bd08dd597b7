/*
 * Stub for TypeScript class declarations, built either from the parsed PSI element or by reading a
 * stub stream, both tagged with the TYPESCRIPT_CLASS element type. When indexed, it runs the base
 * indexing and then adds the class's extends and implements lists to the super-class and
 * implemented-interfaces indexes. Its qualified name is indexed only when a namespace was
 * explicitly declared.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplementedInterfacesIndex;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptClassStubImpl extends JSQualifiedObjectStubBase implements TypeScriptClassStub {

  public TypeScriptClassStubImpl(final TypeScriptClass clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.TYPESCRIPT_CLASS);
  }

  /**
   * The base constructor restores the stub fields from the stream, so what is read here must match
   * what the base writes.
   */
  public TypeScriptClassStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.TYPESCRIPT_CLASS);
  }

  @Override
  public void index(final IndexSink sink) {
    // Base indexing runs first, then the two heritage lists are added.
    super.index(sink);
    // The cast holds because createPsi always yields a TypeScriptClassImpl; indexing needs the PSI
    // element to be reachable.
    TypeScriptClass psi = (TypeScriptClass) getPsi();
    JSClassStubImpl.doIndex(sink, psi.getExtendsList(), JSSuperClassIndex.KEY);
    JSClassStubImpl.doIndex(sink, psi.getImplementsList(), JSImplementedInterfacesIndex.KEY);
  }

  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(final TypeScriptClass element) {
    // Every stub of this type reports CLASS, whatever the element is.
    return JSClassIndex.ClassOrInterface.CLASS;
  }

  public TypeScriptClass createPsi() {
    return new TypeScriptClassImpl(this);
  }

  public boolean isInterface() {
    return false;
  }

  @Override
  protected boolean doIndexQualifiedName(final String packageName, final String name) {
    // The package and name arguments are ignored; only the explicit-namespace state decides.
    return isNamespaceExplicitlyDeclared();
  }

  @NotNull
  @Override
  protected JSClassIndex.ClassOrInterface isClassOrInterface(final JSQualifiedNamedElement element) {
    // This bridges the base signature to the class overload; a non-class element would raise
    // ClassCastException here.
    return isClassOrInterface((TypeScriptClass) element);
  }
}
