// Stand-in for the host: what happens when an inlay hint's text is clicked: the payload handed to the handler of the id.
package com.intellij.codeInsight.hints.declarative

import com.intellij.model.Pointer
import com.intellij.model.Symbol

class InlayActionData(payload: InlayActionPayload, handlerId: String)

interface InlayActionPayload

/** A click payload pointing at a symbol. */
class SymbolPointerInlayActionPayload(pointer: Pointer<out Symbol>) : InlayActionPayload
