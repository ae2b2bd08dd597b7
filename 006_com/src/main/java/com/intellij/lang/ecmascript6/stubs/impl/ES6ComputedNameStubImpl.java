/*
 * Caches the two string forms of an ES6 computed property name in a stub, so they can be read
 * without parsing the source. The PSI constructor takes them from the parsed element, serialize
 * writes them, and the stream constructor reads them back. Both strings are written and read in
 * the same order, name first and then reference name, and that order must stay in step. Nothing is
 * added to any index.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.impl.ES6ComputedNameImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ComputedNameStubImpl extends JSStubBase<ES6ComputedName> implements ES6ComputedNameStub {

  @Nullable private final String myName;
  @Nullable private final String myRefName;

  /**
   * Builds the stub from the parsed tree; either value may be null when the expression has no such
   * form.
   */
  public ES6ComputedNameStubImpl(ES6ComputedName psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);

    myName = psi.getExpressionAsPropertyName();
    myRefName = psi.getExpressionAsReferenceName();
  }

  /**
   * Reads the fields in the same order serialize writes them, after the base data restored by
   * super.
   */
  public ES6ComputedNameStubImpl(StubInputStream dataStream, StubElement parentStub, IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);

    myName = dataStream.readNameString();
    myRefName = dataStream.readNameString();
  }

  @Override
  @Nullable
  public String getExpressionAsPropertyName() {
    return myName;
  }

  @Override
  @Nullable
  public String getExpressionAsReferenceName() {
    return myRefName;
  }

   @Override
  public ES6ComputedName createPsi() {
    return new ES6ComputedNameImpl(this);
  }

  /**
   * Left empty on purpose: computed names contribute no index keys.
   */
  @Override
  public void index(IndexSink sink) {

  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    // Base data goes first so the stream constructor's super call consumes it before the two
    // names.
    super.serialize(dataStream);
    dataStream.writeName(myName);
    dataStream.writeName(myRefName);
  }
}
