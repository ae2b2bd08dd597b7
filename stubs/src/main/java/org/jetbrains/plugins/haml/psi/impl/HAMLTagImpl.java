// Stand-in for the host: a Haml tag (%p, .class, #id line) of the Haml plug-in's PSI.
package org.jetbrains.plugins.haml.psi.impl;

import com.intellij.psi.PsiElement;

public class HAMLTagImpl implements PsiElement {
}
