/*
 * Stub form of an RBS module declaration, whose PSI is `RbsModuleDeclarationMixin` and which also
 * answers `RbsModuleDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsModuleDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsModuleDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsModuleDeclarationStub extends StubElement<RbsModuleDeclarationMixin>, RbsModuleDeclaration {
}
