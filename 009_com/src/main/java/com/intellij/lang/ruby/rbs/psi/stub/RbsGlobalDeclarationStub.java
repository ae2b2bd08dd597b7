/*
 * Stub form of an RBS global declaration, whose PSI is `RbsGlobalDeclarationMixin` and which also
 * answers `RbsGlobalDeclaration` queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsGlobalDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsGlobalDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsGlobalDeclarationStub extends StubElement<RbsGlobalDeclarationMixin>, RbsGlobalDeclaration {
}
