// Stand-in for the host: the PSI element of a property (the Properties plug-in).
package com.intellij.lang.properties.psi.impl;

import com.intellij.psi.PsiElement;

public class PropertyImpl implements PsiElement {
}
