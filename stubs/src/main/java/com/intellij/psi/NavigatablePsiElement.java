// Stand-in for the host: an element of the PSI that can be navigated to (files, embedded blocks).
package com.intellij.psi;

public interface NavigatablePsiElement extends PsiElement, com.intellij.navigation.NavigationItem {
}
