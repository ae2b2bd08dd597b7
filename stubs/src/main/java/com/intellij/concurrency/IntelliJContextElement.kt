// Stand-in for the host: a coroutine context element that is carried over to child tasks.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext

interface IntelliJContextElement : CoroutineContext.Element {
  /** The element a child task gets; null leaves it out of the child's context. */
  fun produceChildElement(parentContext: CoroutineContext, isStructured: Boolean): IntelliJContextElement? = null

  fun beforeChildStarted(context: CoroutineContext) {}

  fun afterChildCompleted(context: CoroutineContext) {}
}
