// Stand-in for the host: builds the content of one inlay hint.
package com.intellij.codeInsight.hints.declarative

interface PresentationTreeBuilder {
  fun text(text: String, actionData: InlayActionData? = null)
}
