/*
 * Records the recognizer state's offset at creation; rollbackTo restores that offset, and done
 * stores the given type, or else the constructor's type, as the state's last element type.
 */
package com.intellij.lang.javascript.parsing

class MarkerImpl<RecognizeResult>(private val state: GrammarKitRecognizerStateImpl<RecognizeResult>,
                                  private val elementType: RecognizeResult?) : Marker<RecognizeResult> {
  private val offset: Int = state.offset

  override fun rollbackTo() {
    state.offset = offset
  }

  override fun done(type: RecognizeResult?) {
    val lastElementType: RecognizeResult? = type ?: elementType
    if (lastElementType == null) return

    state.lastElementType = lastElementType
  }
}
