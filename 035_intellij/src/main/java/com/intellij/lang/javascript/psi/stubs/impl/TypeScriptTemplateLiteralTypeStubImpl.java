/*
 * Stub for a TypeScript template literal type that stores no data of its own: both constructors
 * only pass through to JSStubBase, one built from the PSI element and one read back from a stub
 * stream. createPsi recreates the element with the TEMPLATE_LITERAL_TYPE element type, and index
 * contributes nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTemplateLiteralTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeStub;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTemplateLiteralTypeStubImpl extends JSStubBase<TypeScriptTemplateLiteralType> implements
                                                                                                     TypeScriptTemplateLiteralTypeStub {

  public TypeScriptTemplateLiteralTypeStubImpl(TypeScriptTemplateLiteralType psi,
                                               StubElement parent,
                                               @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptTemplateLiteralTypeStubImpl(StubInputStream dataStream,
                                               StubElement parentStub,
                                               IStubElementType elementType)
    throws IOException {
    // No fields are read here, matching the absence of any serialize override in this class.
    super(dataStream, parentStub, elementType);
  }

  @Override
  public TypeScriptTemplateLiteralType createPsi() {
    return new TypeScriptTemplateLiteralTypeImpl(this, TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE);
  }

  /**
   * Left empty, so these stubs put nothing into indexes.
   */
  public void index(IndexSink sink) {

  }
}
