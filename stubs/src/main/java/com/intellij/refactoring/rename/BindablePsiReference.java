// Stand-in for the host: a reference that rename binds to the renamed element.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiReference;

public interface BindablePsiReference extends PsiReference {
}
