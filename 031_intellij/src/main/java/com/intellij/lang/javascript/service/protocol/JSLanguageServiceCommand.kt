/*
 * Describes a command sent to a JavaScript language service: its name, message type, and whether
 * it awaits a response, can be cancelled and times out.
 */
package com.intellij.lang.javascript.service.protocol

import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.openapi.project.Project

interface JSLanguageServiceCommand {
  val command: String
  val type: String
    get() = TYPE_REQUEST

  fun getPresentableText(project: Project): String? = null
  val isResponseExpected: Boolean
    get() = true
  /**
   * By default only commands that expect a response can be cancelled.
   */
  val isCancellable: Boolean
    get() = isResponseExpected
  val timeout: Long
    get() = JSLanguageServiceUtil.getTimeout()

  companion object {
    const val TYPE_REQUEST = "request"
  }
}
