/*
 * Marker type for language service objects, with one shared empty instance.
 */
package com.intellij.lang.javascript.service.protocol

import kotlin.jvm.JvmField

interface JSLanguageServiceObject {
  companion object {
    @JvmField
    val NULL_SERVICE_OBJECT: JSLanguageServiceObject = object : JSLanguageServiceObject {}
  }
}
