// Stand-in for the host: an element of the Gherkin plug-in's PSI.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;

public interface GherkinPsiElement extends PsiElement {
}
