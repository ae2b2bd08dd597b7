package com.intellij.lang.javascript.parsing

/**
 * Implementations must define rollbackTo and done; drop does nothing unless overridden.
 */
interface Marker<RecognizeResult> {
  /**
   * Drops this marker
   */
  fun drop() {}

  /**
   * Rollback this marker to the state BEFORE it was initialised
   */
  fun rollbackTo()

  /**
   * Finishes parsing of the current subtree with the given result.
   */
  fun done(type: RecognizeResult?)
}
