// Stand-in for the host: an element of a CSS tree.
package com.intellij.psi.css;

import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;

public interface CssElement extends PsiElement, NavigationItem {
}
