/*
 * Wraps a marker so that done rolls the delegate back instead of finishing it, leaving the state
 * as it was before the marker.
 */
package com.intellij.lang.javascript.parsing

private class PredicateMarker<RecognizeResult>(private val delegate: Marker<RecognizeResult>) : Marker<RecognizeResult> {
  override fun rollbackTo() {
    delegate.rollbackTo()
  }

  override fun done(type: RecognizeResult?) {
    delegate.rollbackTo()
  }
}
