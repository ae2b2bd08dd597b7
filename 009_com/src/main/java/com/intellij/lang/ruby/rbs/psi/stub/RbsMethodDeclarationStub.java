/*
 * Stub form of an RBS method declaration, whose PSI is `RbsMethodDeclarationMixin` and which also
 * answers `RbsMethodDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsMethodDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsMethodDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsMethodDeclarationStub extends StubElement<RbsMethodDeclarationMixin>, RbsMethodDeclaration {
}
