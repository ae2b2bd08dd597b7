// Stand-in for the host: an element whose references other plug-ins may provide.
package com.intellij.model.psi;

import com.intellij.psi.PsiElement;

public interface PsiExternalReferenceHost extends PsiElement {
}
