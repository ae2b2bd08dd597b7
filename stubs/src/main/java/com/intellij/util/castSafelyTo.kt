// Stand-in for the host: a safe cast written as a call.
package com.intellij.util

/** This value as a [T], or null when it is not one. */
inline fun <reified T> Any?.castSafelyTo(): T? = this as? T
