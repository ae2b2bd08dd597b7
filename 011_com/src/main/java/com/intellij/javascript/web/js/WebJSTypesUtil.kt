/*
 * Finds the DOM element type for a tag name by reading the property named after the lowercased tag
 * from the HTMLElementTagNameMap type, rebound to the given type source. If no such property
 * exists, it falls back to the generic HTMLElement type.
 */
package com.intellij.javascript.web.js

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.annotations.NonNls

object WebJSTypesUtil {
  private const val HTML_ELEMENT_TAG_NAME_MAP_CLASS_NAME = "HTMLElementTagNameMap"
  private const val HTML_ELEMENT_CLASS_NAME = "HTMLElement"

  @JvmStatic
  @NonNls
  fun getHtmlElementClassType(typeSource: JSTypeSource, @NonNls tagName: String): JSType {
    return JSNamedTypeFactory.createType(HTML_ELEMENT_TAG_NAME_MAP_CLASS_NAME, typeSource, JSContext.INSTANCE)
             .asRecordType()
             .findPropertySignature(StringUtil.toLowerCase(tagName))
             ?.jsType?.withNewSource(typeSource)
           ?: JSNamedTypeFactory.createType(HTML_ELEMENT_CLASS_NAME, typeSource, JSContext.INSTANCE)
  }
}
