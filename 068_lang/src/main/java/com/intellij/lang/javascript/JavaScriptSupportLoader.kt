/*
 * Collects the shared language singletons and file extension strings that the JavaScript file
 * types, dialects and parser definitions refer to. Each field carries JvmField, so Java code reads
 * it as a plain static field.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect
import com.intellij.openapi.fileTypes.LanguageFileType

import kotlin.jvm.JvmField

object JavaScriptSupportLoader {
  @JvmField
  val JAVASCRIPT: LanguageFileType = JavaScriptFileType

  @JvmField
  val ECMA_SCRIPT_6: JSLanguageDialect = ECMA6LanguageDialect

  @JvmField
  val TYPESCRIPT: JSLanguageDialect = TypeScriptLanguageDialect

  @JvmField
  val TYPESCRIPT_JSX: JSLanguageDialect = TypeScriptJSXLanguageDialect

  @JvmField
  val FLOW_JS: JSLanguageDialect = FlowJSLanguageDialect

  /** Use [.ECMA_SCRIPT_6]. */
  @Deprecated("Use {@link #ECMA_SCRIPT_6}.")
  @JvmField
  val JAVASCRIPT_1_8: JSLanguageDialect = ECMA_SCRIPT_6

  const val JS_FILE_EXTENSION = "js"
  const val TYPESCRIPT_FILE_EXTENSION = "ts"
  /**
   * A compound extension with a dot inside, not a single suffix.
   */
  const val FLOW_FILE_EXTENSION = "js.flow"
  const val TSX_FILE_EXTENSION = "tsx"
  const val JSX_FILE_EXTENSION = "jsx"
}
