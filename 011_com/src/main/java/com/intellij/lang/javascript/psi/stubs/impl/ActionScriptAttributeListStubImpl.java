/*
 * Keeps an ActionScript attribute list in the stub tree. It is made either from the PSI list or
 * from a stub input stream, and both paths defer to the generic attribute-list stub; only the PSI
 * it creates is specific to ActionScript.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptAttributeListImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Stub for the attribute lists of ActionScript declarations; its PSI is an ActionScript attribute list of the stub's type. */
public class ActionScriptAttributeListStubImpl extends JSAttributeListStubImpl {
  public ActionScriptAttributeListStubImpl(JSAttributeList list, StubElement parent, @NotNull IStubElementType elementType) {
    super(list, parent, elementType);
  }

  /**
   * Reading from the stream may throw IOException, which is passed on to the caller.
   */
  public ActionScriptAttributeListStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public JSAttributeList createPsi() {
    // Passing this stub makes the new PSI stub-backed, and taking the element type from
    // getStubType keeps the PSI's type equal to the stub's.
    return new ActionScriptAttributeListImpl(this, getStubType());
  }
}
