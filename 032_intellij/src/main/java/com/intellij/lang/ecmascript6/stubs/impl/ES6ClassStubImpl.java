/*
 * Stub for an ES6 class that is built either from the parsed class or from a serialized stub
 * stream, and rebuilds the class PSI on demand. Indexing runs the inherited qualified-object
 * indexing first and then records the class's extends list in the super-class index.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSClassStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class ES6ClassStubImpl extends JSQualifiedObjectStubBase<ES6Class> implements ES6ClassStub {

  public ES6ClassStubImpl(ES6Class es6Class, StubElement parent, ES6ClassElementType type) {
    super(es6Class, parent, type);
  }

  public ES6ClassStubImpl(final StubInputStream dataStream,
                          final StubElement parentStub,
                          final ES6ClassElementType type) throws IOException {
    super(dataStream, parentStub, type);
  }

  public boolean isInterface() {
    // An ES6 class stub never reports itself as an interface, whatever the class declares.
    return false;
  }

  @Override
  public ES6Class createPsi() {
    return new ES6ClassImpl(this, ES6ElementTypes.CLASS);
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    // Runs after the base indexing and reaches the class PSI through getPsi() to pass its extends
    // list to the shared class-stub helper under the super-class key.
    JSClassStubImpl.doIndex(sink, getPsi().getExtendsList(), JSSuperClassIndex.KEY);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return true;
  }
}
