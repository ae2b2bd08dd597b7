/*
 * Stub interface for function definitions, typed to PsiPuppetFunctionDefinition and declaring no
 * stored fields.
 */
package com.intellij.lang.puppet.psi.stubs;

import com.intellij.lang.puppet.psi.PsiPuppetFunctionDefinition;
import com.intellij.psi.stubs.StubElement;

public interface PuppetFunctionDefinitionStub extends StubElement<PsiPuppetFunctionDefinition> {
}
