/*
 * Stub form of an RBS interface declaration, whose PSI is `RbsInterfaceDeclarationMixin`; it also
 * implements `RbsInterfaceDeclaration` for stub-level queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsInterfaceDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsInterfaceDeclarationStub extends StubElement<RbsInterfaceDeclarationMixin>, RbsInterfaceDeclaration {
}
