package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiReference;

/** A reference to a parent folder segment of a module path; module resolution skips it. */
public interface JSParentReference extends PsiReference {
}
