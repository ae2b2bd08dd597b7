// Stand-in for the host: Kotlin helpers over PSI trees.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/** The type of the element's node, or null. */
val PsiElement?.elementType: IElementType?
  get() = PsiUtilCore.getElementType(this)

/** The nearest ancestor of type T (the element itself too when withSelf is true), or null. */
inline fun <reified T : PsiElement> PsiElement.parentOfType(withSelf: Boolean = false): T? =
  PsiTreeUtil.getParentOfType(this, T::class.java, !withSelf)
