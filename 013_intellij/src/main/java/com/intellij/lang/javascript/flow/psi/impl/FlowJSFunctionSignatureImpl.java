/*
 * Reuses the TypeScript function signature element unchanged. Its two constructors match the two
 * ways such an element is built: from a parsed tree node or from a stub.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.stubs.IStubElementType;

/** A function signature written in a Flow object type. */
public class FlowJSFunctionSignatureImpl extends TypeScriptFunctionSignatureImpl {
  public FlowJSFunctionSignatureImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed form, which builds the element without parsing the file.
   */
  public FlowJSFunctionSignatureImpl(TypeScriptFunctionSignatureStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }
}
