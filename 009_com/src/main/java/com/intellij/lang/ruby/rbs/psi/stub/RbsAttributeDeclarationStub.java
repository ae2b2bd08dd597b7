/*
 * Stub form of an RBS attribute member, whose PSI is `RbsAttributeDeclarationMixin`; it also
 * implements `RbsAttributeDeclaration` for stub-level queries.
 */
package com.intellij.lang.ruby.rbs.psi.stub;

import com.intellij.lang.ruby.rbs.psi.RbsAttributeDeclaration;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsAttributeDeclarationMixin;
import com.intellij.psi.stubs.StubElement;

public interface RbsAttributeDeclarationStub extends StubElement<RbsAttributeDeclarationMixin>, RbsAttributeDeclaration {
}
