// Stand-in for the host: the lazy-value helpers.
package com.intellij.util

/** A lazy value that may be computed by several threads at once; the first result is kept. */
fun <T> lazyPub(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.PUBLICATION, initializer)
