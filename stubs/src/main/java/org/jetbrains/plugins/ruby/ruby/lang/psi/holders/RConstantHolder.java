// Stand-in for the host: a Ruby PSI element that holds constants.
package org.jetbrains.plugins.ruby.ruby.lang.psi.holders;

import com.intellij.psi.PsiElement;

public interface RConstantHolder extends PsiElement {
}
