/*
 * Stores an ES6 class declaration as a stub, built either from its PSI element or read back from a
 * stub stream, with both paths tagged with the CLASS element type. Indexing runs the base indexing
 * first and then records the class's extends list under the super-class index key. The
 * class-or-interface query always answers CLASS.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSClassStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6ClassStubImpl extends JSQualifiedObjectStubBase implements ES6ClassStub {
  public ES6ClassStubImpl(final ES6Class aClass, StubElement parent) {
    super(aClass, parent, ES6ElementTypes.CLASS);
  }

  public ES6ClassStubImpl(final StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6ElementTypes.CLASS);
  }

  public boolean isInterface() {
    return false;
  }

  @Override
  public ES6Class createPsi() {
    return new ES6ClassImpl(this);
  }

  /**
   * Always CLASS, whatever the element, because an ES6 class stub never stands for an interface.
   */
  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(ES6Class element) {
    return JSClassIndex.ClassOrInterface.CLASS;
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    // Casts getPsi() to ES6Class so that the entries of its extends list can be written to the
    // sink under JSSuperClassIndex.KEY.
    JSClassStubImpl.doIndex(sink, ((ES6Class)getPsi()).getExtendsList(), JSSuperClassIndex.KEY);
  }

  /**
   * The base-class hook casts to ES6Class, so an element of any other type throws
   * ClassCastException here, and then delegates to the overload above.
   */
  @Override
  @NotNull
  protected JSClassIndex.ClassOrInterface isClassOrInterface(JSQualifiedNamedElement element) {
    return isClassOrInterface((ES6Class)element);
  }
}
