/*
 * Derives stub versions by passing a fixed base and an extra version to JavaScriptIndex; the
 * no-argument form uses zero as the extra version.
 */
package com.intellij.lang.javascript.stubs

import com.intellij.lang.javascript.index.JavaScriptIndex

import kotlin.jvm.JvmStatic

object JSStubVersionUtil {
  private const val BASE_VERSION = 802

  @JvmStatic
  fun getVersion(): Int {
    return JavaScriptIndex.getVersion(BASE_VERSION, 0)
  }

  @JvmStatic
  fun getVersion(additionalVersion: Int): Int {
    return JavaScriptIndex.getVersion(BASE_VERSION, additionalVersion)
  }
}
