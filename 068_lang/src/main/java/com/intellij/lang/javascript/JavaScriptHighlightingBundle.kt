/*
 * Looks up localized strings in the messages.JavaScriptHighlightingBundle resource bundle. message
 * resolves the text at once, while messagePointer returns a Supplier that resolves it only when
 * get is called.
 */
package com.intellij.lang.javascript

import com.intellij.DynamicBundle

import java.util.function.Supplier

import org.jetbrains.annotations.PropertyKey

@Suppress("unused")
object JavaScriptHighlightingBundle {
  const val BUNDLE = "messages.JavaScriptHighlightingBundle"

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return dynamicBundle.getMessage(key, *params)
  }

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> {
    return dynamicBundle.getLazyMessage(key, *params)
  }

  /**
   * Created once when the object is first used and shared by both lookups.
   */
  private val dynamicBundle = DynamicBundle(JavaScriptHighlightingBundle::class.java, BUNDLE)
}
