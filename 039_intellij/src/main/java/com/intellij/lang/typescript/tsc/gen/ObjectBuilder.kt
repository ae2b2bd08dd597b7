/*
 * Builds an object of type T at most once and caches it. It then replaces nested builders, stored
 * as map values or as elements of ArrayList values, with their built results. The object is cached
 * before its children are built, so a cycle back to this builder returns the same instance instead
 * of recursing.
 */
package com.intellij.lang.typescript.tsc.gen

abstract class ObjectBuilder<K, T> {
  abstract val mutableMap: MutableMap<K, Any?>
  abstract fun getPropertyByKey(key: String): K?
  protected abstract fun createInitialObject(): T
  private var createdObject: T? = null
  fun build(): T {
    var res = createdObject
    if (res != null) return res
    res = createInitialObject()
    createdObject = res
    for (entry in mutableMap) {
      val value: Any? = entry.value
      when (value) {
        is ObjectBuilder<*, *> -> {
          @Suppress("UNCHECKED_CAST")
          (entry as MutableMap.MutableEntry<K, Any?>).setValue(value.build())
        }
        is java.util.ArrayList<*> -> {
          for ((index, subVal) in value.withIndex()) {
            if (subVal is ObjectBuilder<*, *>) {
              @Suppress("UNCHECKED_CAST")
              (value as java.util.ArrayList<Any?>)[index] = subVal.build()!!
            }
          }
        }
      }
    }
    return res
  }
}
