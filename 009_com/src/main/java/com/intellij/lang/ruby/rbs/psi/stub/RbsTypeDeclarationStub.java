/*
 * Stub form of an RBS type declaration, whose PSI is `RbsTypeDeclarationMixin` and which also
 * answers `RbsTypeDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsTypeDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsTypeDeclarationStub extends StubElement<RbsTypeDeclarationMixin>, RbsTypeDeclaration {
}
