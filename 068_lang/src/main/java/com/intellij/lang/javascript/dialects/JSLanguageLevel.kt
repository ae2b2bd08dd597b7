/*
 * Lists the selectable JavaScript language levels, each tied to a dialect and to bundle keys for
 * its label and optional description. toString gives the localized label, while id keeps the
 * constant name used for storage. ofId maps stored ids, including obsolete ones, back to a level.
 * isAtLeast orders the levels as ES5, then ES6, then FLOW.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptHighlightingBundle
import com.intellij.lang.javascript.JavaScriptHighlightingBundle.BUNDLE
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.JavascriptLanguage

import java.util.function.Supplier

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.PropertyKey

enum class JSLanguageLevel(val dialect: JSLanguageDialect,
                           @PropertyKey(resourceBundle = BUNDLE) languageKey: String,
                           @PropertyKey(resourceBundle = BUNDLE) descriptionKey: String?)
{
  ES5(JavascriptLanguage, "js.language.version.combo.es5", null),
  ES6(JavaScriptSupportLoader.ECMA_SCRIPT_6, "js.language.version.combo.es6", "js.language.version.combo.es6.description"),
  FLOW(JavaScriptSupportLoader.FLOW_JS, "js.language.version.combo.flow", "js.language.version.combo.flow.description");

  private val labelPointer = JavaScriptHighlightingBundle.messagePointer(languageKey)
  /**
   * With no description key, the description is an empty string rather than null.
   */
  private val descriptionPointer = if (descriptionKey != null) JavaScriptHighlightingBundle.messagePointer(descriptionKey) else Supplier { "" }

  val description: String
    get() {
      return descriptionPointer.get()
    }

  val id: String
    get() = super.toString()

  override fun toString(): String {
    return labelPointer.get()
  }

  fun isAtLeast(level: JSLanguageLevel): Boolean =
    level === this || when (this) {
      ES5 -> false
      ES6 -> ES5.isAtLeast(level)
      FLOW -> ES6.isAtLeast(level)
    }

  fun isES6Compatible(): Boolean = isAtLeast(ES6)
  val isXmlEnabled: Boolean
    get() = dialect.optionHolder.hasFeature(JSLanguageFeature.E4X)

  companion object {
    @JvmField
    val OBSOLETE_LEVELS = mapOf("JS_1_5" to JSLanguageLevel.ES5,
                                "JS_1_6" to JSLanguageLevel.ES6,
                                "JS_1_7" to JSLanguageLevel.ES6,
                                "JS_1_8" to JSLanguageLevel.ES6,
                                "JS_1_8_5" to JSLanguageLevel.ES6,
                                "E4X" to JSLanguageLevel.ES6,
                                "JSX" to JSLanguageLevel.ES6,
                                "NASHORN" to JSLanguageLevel.ES6)

    @JvmField
    val DEFAULT: JSLanguageLevel = JSLanguageLevel.ES6

    @JvmStatic
    fun ofDialect(dialect: JSLanguageDialect?): JSLanguageLevel? {
      // Compares by identity, so a null dialect or one that no level uses, such as TypeScript,
      // yields null.
      return entries.firstOrNull { it.dialect === dialect }
    }

    @JvmStatic
    fun ofId(id: String?): JSLanguageLevel {
      if (id == null) {
        return DEFAULT
      }
      // Tries current ids first, then legacy names such as "JS_1_8", and falls back to ES6 for
      // anything unknown.
      return entries.firstOrNull { level -> level.id == id }
             ?: OBSOLETE_LEVELS.getOrDefault(id, DEFAULT)
    }

    @JvmStatic
    val visibleLevels: List<JSLanguageLevel>
      get() = entries

    @JvmStatic
    val levelForJSX: JSLanguageLevel
      get() = ES6
  }
}
