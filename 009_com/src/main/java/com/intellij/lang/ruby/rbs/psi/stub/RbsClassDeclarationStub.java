/*
 * Stub form of an RBS class declaration, whose PSI is `RbsClassDeclarationMixin` and which also
 * answers `RbsClassDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsClassDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsClassDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsClassDeclarationStub extends StubElement<RbsClassDeclarationMixin>, RbsClassDeclaration {
}
