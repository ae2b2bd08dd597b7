// Stand-in for the host: receives the inlay hints a collector makes (declarative inlay hints).
package com.intellij.codeInsight.hints.declarative

interface InlayTreeSink {
  fun addPresentation(position: InlayPosition, hintFormat: HintFormat, builder: PresentationTreeBuilder.() -> Unit)
}
