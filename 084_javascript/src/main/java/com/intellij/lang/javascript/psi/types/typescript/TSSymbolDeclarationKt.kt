/*
 * Unwraps a TS symbol declaration to its explicit element.
 */
@file:JvmName("TSSymbolDeclarationKt")

package com.intellij.lang.javascript.psi.types.typescript

import com.intellij.psi.PsiElement

/**
 * Any other element is returned unchanged.
 */
fun getTSSymbolExplicitElement(element: PsiElement): PsiElement =
  if (element is TSSymbolDeclaration) element.explicitElement else element
