/*
 * Stub interface for namespace definitions, tied to PsiPuppetNamespaceDefinition; it declares no
 * extra methods to persist.
 */
package com.intellij.lang.puppet.psi.stubs;

import com.intellij.lang.puppet.psi.PsiPuppetNamespaceDefinition;
import com.intellij.psi.stubs.StubElement;

public interface PuppetNamespaceDefinitionStub extends StubElement<PsiPuppetNamespaceDefinition> {
}
