// Stand-in for the host: a database-model object that is also a PSI element.
package com.intellij.database.model;

import com.intellij.psi.PsiElement;

public interface PsiObject extends DasObject, PsiElement {
}
