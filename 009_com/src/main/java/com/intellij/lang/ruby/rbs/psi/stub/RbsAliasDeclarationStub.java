/*
 * Stub form of an RBS alias declaration, whose PSI is `RbsAliasDeclarationMixin` and which also
 * answers `RbsAliasDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsAliasDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsAliasDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsAliasDeclarationStub extends StubElement<RbsAliasDeclarationMixin>, RbsAliasDeclaration {
}
