// Stand-in for the host: an element of the YAML plug-in's PSI.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

public interface YAMLPsiElement extends PsiElement {
}
