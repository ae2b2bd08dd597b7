// Stand-in for the host: the Kotlin helpers of the logger.
package com.intellij.openapi.diagnostic

/** Builds the message only when debug logging is on. */
inline fun Logger.debug(e: Throwable? = null, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

/** The logger named after class [T]. */
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The logger named after the receiver's class. */
@Suppress("NOTHING_TO_INLINE")
inline fun Any.thisLogger(): Logger = Logger.getInstance(this::class.java)

/** Runs the block; an exception it throws (other than a cancellation) is logged and gives null. */
inline fun <T> Logger.runAndLogException(block: () -> T): T? {
  return try {
    block()
  }
  catch (e: com.intellij.openapi.progress.ProcessCanceledException) {
    throw e
  }
  catch (e: Throwable) {
    error(e)
    null
  }
}
