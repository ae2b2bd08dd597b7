/*
 * Stores the indexed form of an ES6 assignment property by reusing the general property stub. The
 * stub is built from a parsed element or read back from a stub stream, and it turns itself back
 * into the ES6 element type.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6AssignmentPropertyImpl;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.impl.JSPropertyStubImpl;
import com.intellij.lang.javascript.types.JSPropertyElementTypeImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public final class ES6AssignmentPropertyStubImpl extends JSPropertyStubImpl {

  /**
   * Tags the stub with the assignment-property element type when it is built from a parsed
   * element.
   */
  public ES6AssignmentPropertyStubImpl(final ES6AssignmentProperty psi,
                                       final StubElement parentStub) {
    super(psi, parentStub, JSStubElementTypes.ASSIGNMENT_PROPERTY, 0);
  }

  /**
   * The superclass reads every field from the stream.
   */
  public ES6AssignmentPropertyStubImpl(final StubInputStream dataStream,
                                       final StubElement parentStub,
                                       final JSPropertyElementTypeImpl elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  /**
   * Returns the ES6 subclass, so a reloaded element keeps its assignment-property behaviour
   * instead of a plain property's.
   */
  @Override
  public JSProperty createPsi() {
    return new ES6AssignmentPropertyImpl(this);
  }
}
