/*
 * Contract each registered bundler implements: an id, a display name, and per-project config
 * executor and config manager factories.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.NonNls

interface WebBundlerDefinition {

  /**
   * Key for lookups by id, and also used as the notification group id.
   */
  @get:NonNls
  val id: String

  val presentation: String

  fun createConfigExecutor(project: Project): WebBundlerConfigExecutor

  fun getConfigManager(project: Project): WebBundlerConfigManager

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<WebBundlerDefinition>("JavaScript.webBundlerDefinition")
  }
}
