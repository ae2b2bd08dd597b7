/*
 * Stands in for the platform's injected-language service and answers every query as if the code
 * contained no injected fragments. Host lookups return null, fragment checks return false, and the
 * enumeration and registration calls do nothing, so injectors and visitors passed in are never
 * invoked. Code that depends on injection therefore only sees plain host files.
 */
package com.intellij.javascript.testFramework

import com.intellij.injected.editor.DocumentWindow
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

class MockInjectedLanguageManager : InjectedLanguageManager() {
  override fun getInjectionHost(injectedProvider: FileViewProvider): PsiLanguageInjectionHost? {
    return null
  }

  override fun getInjectionHost(injectedElement: PsiElement): PsiLanguageInjectionHost? {
    return null
  }

  /**
   * Range mapping is the identity, so a range of 5..10 comes back as 5..10.
   */
  override fun injectedToHost(injectedContext: PsiElement, injectedTextRange: TextRange): TextRange {
    return injectedTextRange
  }

  /**
   * Offset mapping returns 0 for every input, unlike the range overload above.
   */
  override fun injectedToHost(injectedContext: PsiElement, injectedOffset: Int): Int {
    return 0
  }

  override fun injectedToHost(injectedContext: PsiElement, injectedOffset: Int, minHostOffset: Boolean): Int {
    return 0
  }

  override fun registerMultiHostInjector(injector: MultiHostInjector, parentDisposable: Disposable) {
  }

  /**
   * Returns the element's raw text without removing any escapes.
   */
  override fun getUnescapedText(injectedNode: PsiElement): String {
    return injectedNode.text
  }

  /**
   * With no injected fragments, the whole requested range counts as editable.
   */
  override fun intersectWithAllEditableFragments(injectedPsi: PsiFile, rangeToEdit: TextRange): List<TextRange> {
    return listOf(rangeToEdit)
  }

  override fun isInjectedFragment(injectedFile: PsiFile): Boolean {
    return false
  }

  override fun isInjectedViewProvider(viewProvider: FileViewProvider): Boolean {
    return false
  }

  override fun findInjectedElementAt(hostFile: PsiFile, hostDocumentOffset: Int): PsiElement? {
    return null
  }

  /**
   * Returns null rather than an empty list, so callers have to check for null.
   */
  override fun getInjectedPsiFiles(host: PsiElement): List<Pair<PsiElement, TextRange>>? {
    return null
  }

  override fun dropFileCaches(file: PsiFile) {
  }

  /**
   * The element's own file counts as the top-level file, since no injection host exists.
   */
  override fun getTopLevelFile(element: PsiElement): PsiFile {
    return element.containingFile
  }

  override fun getCachedInjectedDocumentsInRange(hostPsiFile: PsiFile, range: TextRange): List<DocumentWindow> {
    return emptyList()
  }

  override fun enumerate(host: PsiElement, visitor: PsiLanguageInjectionHost.InjectedPsiVisitor) {
  }

  override fun enumerateEx(host: PsiElement, containingFile: PsiFile, probeUp: Boolean, visitor: PsiLanguageInjectionHost.InjectedPsiVisitor) {
  }

  override fun getNonEditableFragments(window: DocumentWindow): List<TextRange> {
    return emptyList()
  }

  override fun mightHaveInjectedFragmentAtOffset(hostDocument: Document, hostOffset: Int): Boolean {
    return false
  }

  /**
   * Hands back the same window instead of a frozen copy.
   */
  override fun freezeWindow(document: DocumentWindow): DocumentWindow {
    return document
  }

  override fun shouldInspectionsBeLenient(injectedContext: PsiElement): Boolean {
    return false
  }

  override fun isFrankensteinInjection(injectedContext: PsiElement): Boolean {
    return false
  }
}
