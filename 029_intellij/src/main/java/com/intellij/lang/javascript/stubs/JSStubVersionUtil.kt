/*
 * Computes the JavaScript stub version by passing a fixed base version and an optional extra
 * version to JavaScriptIndex.getVersion.
 */
package com.intellij.lang.javascript.stubs

import com.intellij.lang.javascript.index.JavaScriptIndex

object JSStubVersionUtil {
  @JvmStatic
  fun getVersion() = JavaScriptIndex.getVersion(BASE_VERSION, 0)

  @JvmStatic
  fun getVersion(additionalVersion: Int) = JavaScriptIndex.getVersion(BASE_VERSION, additionalVersion)

  private const val BASE_VERSION = 804
}
