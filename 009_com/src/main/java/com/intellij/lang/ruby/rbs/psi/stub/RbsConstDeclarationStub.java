/*
 * Stub form of an RBS constant declaration, whose PSI is `RbsConstDeclarationMixin` and which also
 * answers `RbsConstantDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsConstDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsConstDeclarationStub extends StubElement<RbsConstDeclarationMixin>, RbsConstantDeclaration {
}
