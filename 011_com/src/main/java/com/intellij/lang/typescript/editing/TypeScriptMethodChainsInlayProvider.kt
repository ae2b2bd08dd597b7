/*
 * Reuses the JavaScript method-chain type hints for TypeScript by overriding the language and
 * dialect checks. It gives the settings their own key, so these hints are configured apart from
 * the JavaScript ones.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.editing.JSMethodChainsInlayProvider
import com.intellij.lang.javascript.editing.isTypeScript

class TypeScriptMethodChainsInlayProvider : JSMethodChainsInlayProvider() {
  override fun getKey(): SettingsKey<Settings> = ourKey

  override fun getBaseLanguage(): Language = JavaScriptSupportLoader.TYPESCRIPT

  /**
   * A null dialect counts as unsupported, and only dialects flagged as TypeScript pass.
   */
  override fun isSupportedDialect(dialectOfElement: DialectOptionHolder?): Boolean = dialectOfElement != null && dialectOfElement.isTypeScript
  override fun isLanguageSupported(language: Language): Boolean = isTypeScript(language)

  companion object {
    val ourKey: SettingsKey<Settings> = SettingsKey<Settings>("ts.chain.hints")

  }
}
