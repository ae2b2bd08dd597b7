// Stand-in for the host: user data helpers as extensions.
package com.intellij.openapi.util

/** Clears the value under the key and hands back what it held. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? {
  val old = getUserData(key)
  putUserData(key, null)
  return old
}
