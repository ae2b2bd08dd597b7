// Stand-in for the host: a piece of a template file's outer (template) language standing inside the tree of its data language.
package com.intellij.psi.templateLanguages;

import com.intellij.psi.PsiElement;

public interface OuterLanguageElement extends PsiElement {
}
