/*
 * Stub form of an RBS variable declaration, whose PSI is `RbsVariableDeclarationMixin`; it also
 * implements `RbsVariableDeclaration` for stub-level queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsVariableDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsVariableDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsVariableDeclarationStub extends StubElement<RbsVariableDeclarationMixin>, RbsVariableDeclaration {
}
