package com.intellij.lang.javascript.parsing

/**
 * Where a recognizer stands in the token stream, and the result of the last marker it completed.
 * Markers roll back by restoring the offset.
 */
open class GrammarKitRecognizerStateImpl<RecognizeResult> {
  var offset: Int = 0

  var lastElementType: RecognizeResult? = null
}
