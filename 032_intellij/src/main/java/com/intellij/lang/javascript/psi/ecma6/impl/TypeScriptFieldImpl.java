/*
 * TypeScript variable PSI element that also implements JSField; it adds no behaviour of its own,
 * and both its AST-backed and stub-backed constructors delegate to TypeScriptVariableImpl.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;

public class TypeScriptFieldImpl extends TypeScriptVariableImpl implements JSField {
  public TypeScriptFieldImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptFieldImpl(JSVariableStub<JSVariable> stub, JSStubElementType<JSVariableStub<JSVariable>, JSVariable> signature) {
    super(stub, signature);
  }
}
