// Stand-in for the host: where an inlay hint is shown.
package com.intellij.codeInsight.hints.declarative

sealed class InlayPosition

/** At the end of the given line. */
class EndOfLinePosition(line: Int) : InlayPosition()

/** Inside the text at the offset, attached to the text before it or after it. */
class InlineInlayPosition(offset: Int, relatedToPrevious: Boolean) : InlayPosition()
