package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** The stub of script embedded in a file of another language; it holds only the flags of every JavaScript stub. */
public class JSEmbeddedContentStubImpl extends JSStubBase<JSEmbeddedContent> implements JSEmbeddedContentStub {
  public JSEmbeddedContentStubImpl(JSEmbeddedContent psi, StubElement parent, @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public JSEmbeddedContentStubImpl(StubInputStream dataStream, StubElement parent, @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parent, elementType);
  }

  /** Embedded content is built from its node only (JSEmbeddedContentImpl takes a node), so none is made from the stub. */
  @Override
  public JSEmbeddedContent createPsi() {
    return null;
  }
}
